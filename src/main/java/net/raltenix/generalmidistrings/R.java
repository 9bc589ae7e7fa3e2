package net.raltenix.generalmidistrings;

public final class R {
    private R() {}

    public static final class array {
        public static final int gm_controller_array = 2130903043;
        public static final int gm_drum_group_array = 2130903045;
        public static final int gm_drum_group_note_values_array = 2130903046;
        public static final int gm_drum_note_array = 2130903049;
        public static final int gm_drum_note_color_array = 2130903050;
        public static final int gm_drum_note_initials_array = 2130903051;
        public static final int gm_drum_programs_array = 2130903053;
        public static final int gm_drum_programs_groups_array = 2130903054;
        public static final int gm_notes_english = 2130903055;
        public static final int gm_notes_french = 2130903056;
        public static final int gm_program_array = 2130903057;
        public static final int gm_program_group_array = 2130903058;

        private array() {}
    }

    public static final class string {
        public static final int gm_general_midi = 2131820719;

        private string() {}
    }
}
