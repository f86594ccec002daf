/*
 * Builds SQLite SELECT text from clause fragments set through chained setters, and turns a
 * comma-separated filter into a ranked search: many weighted sub-queries, one per match rule and
 * filter fragment, are joined by UNION and their weights summed per group column. It can also walk
 * the filter's words through a spell checker session, one request at a time, store each word's
 * suggestions, rebuild the filter from them and then run a caller's callback. The clause fields
 * are shared state: the generators replace missing ones with defaults in place, so later calls see
 * those defaults. A clipboard helper copies text unless the clip already holds it.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import java.util.ArrayList;

import net.gotev.speech.R;

/**
 * Setters store raw SQL fragments that are pasted into the query text as given; the where fragment
 * must carry its own WHERE keyword, because only an empty one is replaced by "WHERE 1=1".
 */
public class QueryMaker implements SpellCheckerSession.SpellCheckerSessionListener{
    private Context context;
    private SQLiteDatabase Db;
    /**
     * _filter is the comma-separated search text; _filterFields is the SQL expression every match
     * rule is tested against, defaulting to a concatenation of all result columns.
     */
    private String _select,_from,_join,_where,_groupBy
            ,_orderBy,_order,_filter,_filterFields;
    /**
     * One entry per word sent to the spell checker, in request order, so the last entry is the one
     * awaiting its answer.
     */
    private ArrayList<WordData> alWordDatas;
    /**
     * _filterList holds the comma parts of the filter and _WordList the space-separated words of
     * the current part.
     */
    private String[] _filterList,_WordList;
    /**
     * Indexes into _filterList and _WordList during the spell-check walk; -1 means that list is
     * not split yet.
     */
    private int _filterIdx,_wordIdx;
    private Runnable searchCallBack;
    private SpellCheckerSession spellChSession;

    /**
     * Db is read only to learn column names when no filter fields were set.
     */
    public QueryMaker(Context context,SQLiteDatabase Db){
        this.context = context;
        this.Db = Db;
        alWordDatas = new ArrayList<>();
    }
    public QueryMaker select( String select){
        _select = select;
        return this;
    }
    public QueryMaker from(String from){
        _from = from;
        return this;
    }
    public QueryMaker join(String join){
        _join = join;
        return this;
    }
    public QueryMaker where(String where){
        _where = where;
        return this;
    }
    /**
     * order is appended after the column exactly as given, e.g. "DESC".
     */
    public QueryMaker orderBy( String orderBy,String order){
        _orderBy = orderBy;
        _order = order;
        return this;
    }
    public QueryMaker groupBy(String groupBy){
        _groupBy = groupBy;
        return this;
    }
    public QueryMaker filter(String filter){
        _filter = filter;
        return this;
    }
    public String getfilter(){
        return _filter;
    }
    public QueryMaker filterFields(String filterFields){
        _filterFields = filterFields;
        return this;
    }
    public String getOrderBy() {
        return _orderBy;
    }
    public String getOrder() {
        return _order;
    }
    /**
     * searchMode is compared with the resource ids of the start-with and full-word modes; any
     * other value selects the substring rules. Returns "" when no field expression can be found or
     * any step throws.
     */
    public String generateSearchSQL(int searchMode){
        String sql="";
        try{


               ArrayList<String> alResult= new ArrayList<>();

               // Trimming writes back into _filter, so the stored filter changes too.
               _filter=(_filter==null?"":_filter.trim());
            if (_filter.equals("")){
                // With no filter a single sub-query without extra clause is built, so every base
                // row gets weight 100.
                alResult.add(getWeighted("",100,false));
            }
            else{
                // The fallback is stored in _filterFields, so later searches reuse it.
                _filterFields = ( _filterFields==null || _filterFields.equals("")?getConcatedFields():_filterFields );
                if ( _filterFields.equals("") ) return "";


                // The whole filter gets the highest weights (1000 to 400 in the two named modes,
                // 100 to 96 otherwise), so full matches outrank partial ones.
                if (searchMode == R.string.search_mode_start_with){
                    alResult.add(getFilteredString( _filter,3,"AND",1000));
                    alResult.add(getFilteredString( _filter,4,"AND",500));
                    alResult.add(getFilteredString( _filter,5,"AND",450,","));
                    alResult.add(getFilteredString( _filter,5,"OR",400,","));
                }
                else if (searchMode == R.string.search_mode_full_word){
                    alResult.add(getFilteredString( _filter,6,"AND",1000));
                    alResult.add(getFilteredString( _filter,7,"AND",500));
                    alResult.add(getFilteredString( _filter,8,"AND",450,","));
                    alResult.add(getFilteredString( _filter,8,"OR",400,","));
                }
                else {
                    alResult.add(getFilteredString( _filter,0,"AND",100));      //Exact match
                    alResult.add(getFilteredString( _filter,1,"AND",98));     // Exact matches of all words but possibly in different order
                    alResult.add(getFilteredString( _filter,2,"AND",96,","));     // Matches with some AND logic
                }

                // Partial logical matches
                int weight = 94;
                // Windows of consecutive comma parts follow; phraseLen is one less than the part
                // count.
                String[] words = _filter.split(",");
                int phraseLen = words.length-1;
                if (phraseLen>=2){
                    // i is the window length, from parts-1 down to 2; the full length is skipped
                    // because the block above covers it. For "a,b,c,d" the windows are "a,b,c",
                    // "b,c,d", "a,b", "b,c", "c,d", and in the substring mode each gets three
                    // sub-queries with weights 94 down to 80.
                    for (int i=phraseLen; i >= 2; i--) {
                        for (int j = 0; j < (phraseLen - i + 2); j++) {
                            String phrase = "";
                            for (int k = j; k < j + i; k++) {
                                phrase+=(phrase.equals("")?"":",")+words[k];
                            }
                            // Weight drops by one per sub-query, so a long filter pushes later
                            // windows down toward the single-part weights used below.
                            if (searchMode == R.string.search_mode_start_with) {
                                alResult.add(getFilteredString(phrase, 3, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 4, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 5, "AND", weight--, ","));
                                alResult.add(getFilteredString(phrase, 5, "OR", weight--, ","));
                            }
                            else if (searchMode == R.string.search_mode_full_word) {
                                alResult.add(getFilteredString(phrase, 6, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 7, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 8, "AND", weight--, ","));
                                alResult.add(getFilteredString(phrase, 8, "OR", weight--, ","));
                            } else {
                                alResult.add(getFilteredString(phrase, 0, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 1, "AND", weight--));
                                alResult.add(getFilteredString(phrase, 2, "AND", weight--, ","));
                            }
                        }
                    }

                }
                // Each comma part on its own gets weights 8 to 2; blank parts, such as the middle
                // of "a,,b", are skipped.
                for (int j = 0; j < words.length; j++) {
                    if (!words[j].trim().equals("")){
                        if (searchMode == R.string.search_mode_start_with){
                            alResult.add(getFilteredString( words[j],3,"AND",8));
                            alResult.add(getFilteredString( words[j],4,"AND",6));
                            alResult.add(getFilteredString( words[j],5,"AND",5,","));
                            alResult.add(getFilteredString( words[j],5,"OR",4,","));
                        }
                        else  if (searchMode == R.string.search_mode_full_word){
                            alResult.add(getFilteredString( words[j],6,"AND",8));
                            alResult.add(getFilteredString( words[j],7,"AND",6));
                            alResult.add(getFilteredString( words[j],8,"AND",5,","));
                            alResult.add(getFilteredString( words[j],8,"OR",4,","));
                        }
                        else{
                            // With a single part, words[0] equals the whole filter, so these two
                            // would repeat the top block's clauses.
                            if (words.length>1) alResult.add(getFilteredString( words[j],0,"AND",8));
                            if (words.length>1) alResult.add(getFilteredString( words[j],1,"AND",6));
                            // Method 2 with the default space separator splits the part into
                            // words; the AND form weighs 4 and the OR form 2.
                            alResult.add(getFilteredString( words[j],2,"AND",4));
                            alResult.add(getFilteredString( words[j],2,"OR",2));
                        }
                    }
                }
            }
            // All sub-queries are merged into one ranked query.
            sql = (processList(alResult));
        }
        catch (Exception ex){
            Log.e("generateSearchSQL",ex.toString());
        }
        return sql;
    }
    /**
     * With no session the callback runs at once and false is returned. Otherwise true is returned
     * and the callback runs later, from generateNewFilter, after every word has been answered.
     */
    public boolean generateSearchWithSuggestions(Runnable callBack){

        searchCallBack = callBack;

        if (spellChSession == null){

            searchCallBack.run();
            return false;

        }

        // Clearing the stored words and resetting both indexes to -1 restarts the walk at the
        // first word of the first part.
        alWordDatas.clear();

        _filterIdx = -1;
        _wordIdx = -1;

        repeatWordSuggestion();

        return true;
    }
    /**
     * Always reports false.
     */
    public boolean suggestionsAvailable(){
        return false;
    }
    /**
     * Advances the spell-check walk by one step: it either sends one request, whose answer
     * re-enters through onGetSuggestions, moves on to the next part, or finishes by rebuilding the
     * filter.
     */
    private void repeatWordSuggestion(){

        if (_filterIdx == -1){
            // _filter must be set before the walk starts; it is split only on the first step.
            _filterList = _filter.split(",");
            _filterIdx=0;
        }
        else if (_filterIdx >= _filterList.length){

            generateNewFilter();
            return;

        }

        if (_wordIdx == -1){
            // Words are split on single spaces, so a leading space after a comma yields an empty
            // first word.
            _WordList = _filterList[_filterIdx].split(" ");
            _wordIdx=0;
        }
        else if (_wordIdx >= _WordList.length){

            _wordIdx = -1;
            // Move to the next part; the recursive call splits it.
            _filterIdx++;

            repeatWordSuggestion();
            return;

        }
        // The id packs part and word index as part*10+word, e.g. part 2 word 3 gives 23; it is
        // unique only while each part has at most ten words, since find returns the first match.
        alWordDatas.add(new WordData(_filterIdx*10 + _wordIdx,_WordList[_wordIdx]));

        if (spellChSession != null){
            // Asks for at most three suggestions. The walk resumes only in onGetSuggestions, so no
            // second request is sent before the first is answered.
            spellChSession.getSuggestions(new TextInfo(_WordList[_wordIdx]), 3);
        }

    }
    /**
     * Rebuilds the filter keeping its comma parts, with each word replaced by its suggestions
     * joined by spaces, or kept when it has none. A word with no stored WordData is dropped. If the result is empty, the old
     * filter stays.
     */
    private void generateNewFilter(){
        _filterList = _filter.split(",");
        String newFilter = "";

        for (int i=0;i<_filterList.length;i++){

            _WordList = _filterList[i].split(" ");
            // A comma goes before every part except the first. Because words are then joined with
            // a space whenever newFilter is not empty, later parts start with a space: "cat,dog"
            // with no suggestions becomes "cat, dog".
            newFilter += (newFilter.equals("")?"":",");

            for (int j=0;j<_WordList.length;j++){

                // Looks up the stored word with the same id formula used when it was recorded.
                WordData wordData = WordData.find(alWordDatas, i * 10 + j);
                if (wordData != null){
                    String sugg = wordData.getSuggestions();
                    // A word with suggestions is replaced by all of them, so "helo" with hello and
                    // help becomes "hello help" and a part can grow.
                    newFilter += (newFilter.equals("")?"":" ") + (sugg.equals("")?wordData.word:sugg);
                }

            }
        }

        if (!newFilter.equals("")){
            _filter = newFilter;
        }
        // The callback runs after the filter is replaced, so it can call generateSearchSQL on the
        // new filter.
        if (searchCallBack != null){
            searchCallBack.run();
        }
    }
    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {

        // The answer belongs to the last recorded word, since only one request is outstanding at a
        // time.
        int idx = alWordDatas.size()-1;
        // Replaces the word's list, then appends the suggestions of every returned SuggestionsInfo
        // in order.
        alWordDatas.get(idx).suggestions = new ArrayList<>();

        for (int i=0;i<results.length;i++){
            int cnt = results[i].getSuggestionsCount();
            for (int j=0;j<cnt;j++){
                alWordDatas.get(idx).suggestions.add(results[i].getSuggestionAt(j));
            }
        }

        // Moves to the next word and continues the walk.
        _wordIdx++;
        repeatWordSuggestion();

    }
    /**
     * The whole base query with no LIMIT.
     */
    public String get(){
        return get("",-1);
    }
    private String get(int limit){
        return get("",limit);
    }
    /**
     * Appends the extra clause after WHERE; a negative limit omits LIMIT. Null optional fields
     * become "" in place, but _select and _from have no default and must be set first.
     */
    private String get(String sql,int limit){
        _where = (_where==null?"":_where);
        // "WHERE 1=1" lets every extra clause begin with " AND ".
        _where+=(_where.equals("")?"WHERE 1=1":"");
        _join = (_join==null?"":_join);
        _orderBy=(_orderBy==null?"":_orderBy);
        _order=(_order==null?"":_order);
        return "SELECT "+
                _select+
                " FROM "+_from+" "+
                _join+" "+
                _where+" "+
                sql+" "+
                (_orderBy.equals("")?"":"ORDER BY "+_orderBy+" "+_order)+
                (limit<0?"":" LIMIT "+String.valueOf(limit));
    }
    /**
     * Adds the constant weight as column q_weight, so every sub-query has the same column list and
     * the UNION lines up. The order flag is false at every call here, so sub-queries carry no
     * ORDER BY.
     */
    private String getWeighted(String sql,int weight,boolean order){
        _where = (_where==null?"":_where);
        _where+=(_where.equals("")?"WHERE 1=1":"");
        _join = (_join==null?"":_join);
        _orderBy=(_orderBy==null?"":_orderBy);
        _order=(_order==null?"":_order);
        // Setting _groupBy here lets processList read it without a null check, because at least
        // one sub-query is always built first.
        _groupBy=(_groupBy==null?"":_groupBy);
        return "SELECT "+
                _select+","+String.valueOf(weight)+" AS q_weight"+
                " FROM "+_from+" "+
                _join+" "+
                _where+" "+
                sql+" "+
                ( _groupBy.equals("")?"": " GROUP BY " + _groupBy + " ")+
                (order?"ORDER BY "+_orderBy+" "+_order:"");
    }
    /**
     * For columns title and body this yields "IFNULL(title,'')||' '||IFNULL(body,'')||' '"; IFNULL
     * keeps one NULL column from turning the whole concatenation NULL.
     */
    private String getConcatedFields(){
        String res=""; Cursor cursor=null;
        try{
            // Only the column names are needed, so one row is enough.
            cursor = Db.rawQuery(this.get(1), null);
            try{
                if (cursor.getColumnCount() > 0){
                    res = "";
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        res += (res.equals("")?"":"||")+"IFNULL("+ cursor.getColumnName(i) +",'')||' '";
                    }

                }
            }
            finally {
                if (cursor!=null)
                cursor.close();
            }
        }
        catch (Exception ex){
            // On failure "" is returned, which makes generateSearchSQL return "".
            Log.e("getConcatedFields",ex.toString());
        }
        return res;
    }
    /**
     * The default separator splits on spaces.
     */
    private String getFilteredString(String filter,int searchMethod,String logical,int weight) {
        return getFilteredString(filter,searchMethod,logical,weight," ");
    }
    private String getFilteredString(String filter,int searchMethod,String logical,int weight,String seperator) {

        // The clause is appended after the base WHERE by getWeighted.
        String sql= getFilterString(_filterFields,filter,searchMethod,logical,seperator);
        sql = getWeighted(sql,weight,false);
        return sql;
    }
    private String processList( ArrayList<String> alresult) {
        String sql = "";

        String totalqry="";
        for (int i=0;i<alresult.size();i++){
            // UNION, not UNION ALL, drops rows identical in every column, q_weight included, so a
            // word repeated in the filter adds its weights only once.
            totalqry+=( totalqry.equals("")?"":"\nUNION\n")+alresult.get(i);
        }
        String groupBy = _groupBy;
        // The outer query reads from the subquery alias "search", whose columns have no table
        // prefix, so "t.id" becomes "id".
        if (_groupBy.contains(".")){
            groupBy = _groupBy.substring(_groupBy.indexOf(".")+1);
        }
        // Rows are ranked by their summed weight (their own weight when no group column is set);
        // _orderBy only breaks ties.
        sql = "SELECT *,"+(groupBy.equals("")?"q_weight":"SUM(q_weight)")+" totalWeight FROM ("+ totalqry +") search " + (groupBy.equals("")?"":"GROUP BY " + groupBy) +" " + "ORDER BY totalWeight DESC"+(_orderBy.equals("")?"":","+ _orderBy +" "+ _order);

        return sql;
    }

    /**
     * Nothing is set when the first item of the current clip already has the same text, compared
     * ignoring case.
     */
    public void copyToClipBoard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0 && clipboard.getPrimaryClip().getItemAt(0).getText() != null && clipboard.getPrimaryClip().getItemAt(0).getText().toString().equalsIgnoreCase(text)){
            return;
        }
        ClipData clip = ClipData.newPlainText(label, text);

        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns a clause beginning with " AND " for use after a WHERE, or "" for an unknown method
     * or when no word qualifies. An empty andOR means OR.
     */
    public static String getFilterString( String fields,  String filter, int method,  String andOR, String separator){
        String sql="";
        andOR = (andOR.equals("")?"OR":andOR);
        // Escape quotes so the filter stays inside its SQL string literals
        filter = filter.replace("'", "''");

        switch (method) {

            case 0: //Excat Phrase
                // Matches the trimmed phrase anywhere in the field expression.
                sql = " AND ("+ fields +") LIKE '%"+ filter.trim() +"%' ";
                break;
            case 1: //All words excat
                // Spaces and commas become % wildcards, so the words must appear in the given
                // order with anything between them: "red car" gives LIKE '%red%car%'.
                sql = " AND ("+ fields +") LIKE '%"+ filter.trim().replace(" ","%").replace(",","%") +"%'";
                break;
            case 2: //Any word with AND/OR
                // split takes a regular expression; "," and " " act literally. Words of one
                // character or fewer are skipped, and if none remain no clause is returned, so the
                // weighted sub-query then keeps every base row.
                String[] wordList  = filter.trim().split(separator);

                String qry = "";
                for (int i = 0; i < wordList.length; i++)
                {
                    if (wordList[i].trim().length() > 1)
                        qry = qry + (qry.equals("")?"":" "+ andOR) +" ("+ "("+ fields +") LIKE '%"+ wordList[i].trim() +"%')";
                }
                if (!qry.equals("")){
                    sql = " AND (" + qry + ")";
                }
                break;
            case 3: // Add Method Start with phrase
                // Matches when the whole field expression starts with the phrase.
                sql = " AND ("+ fields +") LIKE '"+ filter.trim() +"%' ";
                break;
            case 4: // Add Method Contains Word
                // Matches the phrase after a space, newline, period or comma, with or without a
                // space after the punctuation; the very start of the text is not one of these
                // cases.
                sql = " AND ("+ fields +" LIKE '% "+ filter.trim() +"%'  OR "+ fields +" LIKE '%\n"+ filter.trim() +"%'  OR "+ fields +" LIKE '%. "+ filter.trim() +"%'  OR "+ fields +" LIKE '%."+ filter.trim() +"%'"+
                        "  OR "+ fields +" LIKE '%, "+ filter.trim() +"%'"+ "  OR "+ fields +" LIKE '%,"+ filter.trim() +"%' ) ";
                break;
            case 5: // Start with words with AND/OR
                String[] wordList2  = filter.trim().split(separator);

                String qry2 = "";
                for (int i = 0; i < wordList2.length; i++)
                {
                    // Each word must start the text or follow one of method 4's separators; the
                    // words are joined by andOR.
                    if (wordList2[i].trim().length() > 1)
                        qry2 +=  (qry2.equals("")?"":" "+ andOR) +" ("+ fields +" LIKE '"+ wordList2[i].trim() +"%'  OR "+ fields +" LIKE '% "+ wordList2[i].trim() +"%'"+
                                "  OR "+ fields +" LIKE '%\n"+ wordList2[i].trim() +"%'  OR "+ fields +" LIKE '%. "+ wordList2[i].trim() +"%'"+
                                "  OR "+ fields +" LIKE '%."+ wordList2[i].trim() +"%'  OR "+ fields +" LIKE '%, "+ wordList2[i].trim() +"%'"+
                                "  OR "+ fields +" LIKE '%,"+ wordList2[i].trim() +"%' ) ";
                }
                if (!qry2.equals("")){
                    sql = " AND (" + qry2 + ")";
                }
                break;
            case 6: // Add Method excact word
                // SQLite's = compares case-sensitively by default, while its LIKE ignores ASCII
                // case, so this rule is stricter than the others.
                sql = " AND ("+ fields +")='"+ filter.trim() +"' ";
                break;
            case 7:    // Add Method Contains Word
                // Thirty-five patterns: the word at the start of the text or after a space, ".",
                // ". ", ",", ", " or newline, and followed by a space, ".", ",", newline or the
                // end. "cat" matches "a cat." but not "cats".
                sql = " AND ("+ fields +" LIKE '"+ filter.trim() +" %'"+
                        "  OR "+ fields +" LIKE '"+ filter.trim() +".%'"+ "  OR "+ fields +" LIKE '"+ filter.trim() +",%'"+
                        "  OR "+ fields +" LIKE '"+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '"+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '% "+ filter.trim() +" %'  OR "+ fields +" LIKE '% "+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '% "+ filter.trim() +",%'  OR "+ fields +" LIKE '% "+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '% "+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '%."+ filter.trim() +" %'  OR "+ fields +" LIKE '%."+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '%."+ filter.trim() +",%'  OR "+ fields +" LIKE '%."+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '%."+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '%. "+ filter.trim() +" %'  OR "+ fields +" LIKE '%. "+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '%. "+ filter.trim() +",%'  OR "+ fields +" LIKE '%. "+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '%. "+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '%,"+ filter.trim() +" %'  OR "+ fields +" LIKE '%,"+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '%,"+ filter.trim() +",%'  OR "+ fields +" LIKE '%,"+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '%,"+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '%, "+ filter.trim() +" %'  OR "+ fields +" LIKE '%, "+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '%, "+ filter.trim() +",%'  OR "+ fields +" LIKE '%, "+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '%, "+ filter.trim() +"'" +


                        "  OR "+ fields +" LIKE '%\n"+ filter.trim() +" %'  OR "+ fields +" LIKE '%\n"+ filter.trim() +".%'"+
                        "  OR "+ fields +" LIKE '%\n"+ filter.trim() +",%'  OR "+ fields +" LIKE '%\n"+ filter.trim() +"\n%'" +
                        "  OR "+ fields +" LIKE '%\n"+ filter.trim() +"' ) ";
                break;
            case 8:   // Add Method WORD with AND/OR
                String[] wordList3  = filter.trim().split(separator);

                String qry3 = "";
                for (int i = 0; i < wordList3.length; i++)
                {
                    if (wordList3[i].trim().length() > 1)
                        qry3 =qry3 + ( qry3.equals("")?"":" "+ andOR)+ " ("+ fields +"='"+ wordList3[i].trim() +"' " +

                                " OR "+ fields +" LIKE '"+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '"+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '"+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '"+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '"+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '% "+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '% "+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '% "+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '% "+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '% "+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '%."+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '%."+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '%."+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '%."+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '%."+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '%. "+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '%. "+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '%. "+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '%. "+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '%. "+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '%,"+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '%,"+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '%,"+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '%,"+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '%,"+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '%, "+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '%, "+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '%, "+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '%, "+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '%, "+ wordList3[i].trim() +"' " +


                                " OR "+ fields +" LIKE '%\n"+ wordList3[i].trim() +" %' "+
                                " OR "+ fields +" LIKE '%\n"+ wordList3[i].trim() +".%' "+
                                " OR "+ fields +" LIKE '%\n"+ wordList3[i].trim() +",%' "+
                                " OR "+ fields +" LIKE '%\n"+ wordList3[i].trim() +"\n%' "+
                                " OR "+ fields +" LIKE '%\n"+ wordList3[i].trim() +"' ) ";
                }
                if (!qry3.equals("")){
                    sql = " AND (" + qry3 + ")";
                }

                break;
        }

        return sql;
    }

    /**
     * Left empty; only word-level requests are sent, and their answers arrive in onGetSuggestions.
     */
    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {


    }
    /**
     * One spell-checked word, keyed by the part*10+word id.
     */
    public static class WordData{
        public int id;
        public String word;
        public ArrayList<String> suggestions;
        public WordData(int id,String word){
            this.id = id;
            this.word = word;
            this.suggestions = new ArrayList<>();
        }
        /**
         * Returns "" when there are no suggestions, which generateNewFilter treats as keeping the
         * original word.
         */
        public String getSuggestions(){
            String sugg = "";
            for (int i=0;i<suggestions.size();i++){
                sugg += (sugg.equals("")?"":" ")+suggestions.get(i);
            }
            return sugg;
        }
        /**
         * Linear scan returning the first entry with the id, or null when none has it.
         */
        public static WordData find(ArrayList<WordData> wordDataList,int id){
            for (int z = 0; z < wordDataList.size(); z++) {
                if (wordDataList.get(z).id == id) return wordDataList.get(z);
            }
            return null;
        }
    }
}
