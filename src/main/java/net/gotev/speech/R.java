package net.gotev.speech;

public final class R {

    private R() {
    }

    public static final class string {
        /**
         * string resource ids
         */
        public static final int speech_action_no = 2131756138;
        public static final int speech_action_yes = 2131756139;
        public static final int speech_label_confirm_delete = 2131756141;
        public static final int speech_label_confirm = 2131756140;
        public static final int search_mode_contains = 2131756097;
        public static final int search_mode_full_word = 2131756098;
        public static final int search_mode_start_with = 2131756099;

        private string() {
        }
    }

}
