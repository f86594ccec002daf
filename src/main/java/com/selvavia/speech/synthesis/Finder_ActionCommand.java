/*
 * Splits a leading open or edit keyword off spoken text, using the keyword lists CmdArrayData
 * loads from the database.
 */
package com.selvavia.speech.synthesis;

import android.text.TextUtils;

public class Finder_ActionCommand
{
    // Returns the matched command keyword and the input with that keyword cut off
    public static String[] isCommand(String textin)
    {
        // ret[1] keeps the space after the keyword: "open diary" with keyword "open" gives
        // {"open", " diary"}; with no match it is {"", textin}, and a null textin comes back as
        // {"", null}.
        String[] ret = {"",textin};
        try{
            // The first match in list order wins, and the required trailing space stops "opener"
            // from matching "open"; EDIT keywords are tried only when no OPEN keyword matched.
            for(String s:CmdArrayData.ACTION_COMMANDS_OPEN)
                if(textin.startsWith(s+" "))
                {
                    ret[0] = s;
                    ret[1] = textin.substring(s.length());
                    break;
                }

            if(TextUtils.isEmpty(ret[0]))
                for(String s:CmdArrayData.ACTION_COMMANDS_EDIT)
                    if(textin.startsWith(s+" "))
                    {
                        ret[0] = s;
                        ret[1] = textin.substring(s.length());
                        break;
                    }
        } catch(Exception ex) {ex.printStackTrace();}
        return ret;
    }
}
