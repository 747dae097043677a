package com.example.opencvcameraview;

/**
 * Resource identifiers of the application.
 */
public final class R {
    public static final class attr {
        /** the index of the camera that should be used */
        public static final int camera_id = 0x7f010001;
        /** show frame rate */
        public static final int show_fps = 0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int icon3 = 0x7f020001;
        public static final int icon6 = 0x7f020002;
    }
    public static final class id {
        public static final int about = 0x7f04000f;
        /** Settings menu item */
        public static final int action_settings = 0x7f040015;
        public static final int any = 0x7f040000;
        public static final int back = 0x7f040001;
        public static final int camera_preview = 0x7f040010;
        public static final int canny_button = 0x7f04000a;
        public static final int canny_text = 0x7f040009;
        public static final int detect_button = 0x7f040008;
        public static final int detect_text = 0x7f040007;
        public static final int dialogueButtonOK = 0x7f040014;
        public static final int dialogueText = 0x7f040013;
        public static final int front = 0x7f040002;
        public static final int learn_button = 0x7f040006;
        public static final int learn_text = 0x7f040005;
        public static final int load = 0x7f04000d;
        public static final int next_obj = 0x7f040004;
        public static final int path_button = 0x7f04000c;
        public static final int path_text = 0x7f04000b;
        public static final int previous_obj = 0x7f040003;
        public static final int record_button = 0x7f040012;
        public static final int record_text = 0x7f040011;
        public static final int save_exit = 0x7f04000e;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int dialogue = 0x7f030001;
    }
    public static final class menu {
        public static final int main = 0x7f080000;
    }
    public static final class string {
        public static final int about = 0x7f06000a;
        public static final int action_settings = 0x7f060001;
        public static final int app_name = 0x7f060000;
        public static final int canny_text = 0x7f060004;
        public static final int detect_text = 0x7f060003;
        public static final int dialogueButton = 0x7f06000b;
        public static final int dialogueText = 0x7f06000d;
        public static final int dialogueTitle = 0x7f06000c;
        public static final int learn_text = 0x7f060002;
        public static final int load = 0x7f060008;
        public static final int next_obj = 0x7f060007;
        public static final int previous_obj = 0x7f060006;
        public static final int record_text = 0x7f06000e;
        public static final int save_exit = 0x7f060009;
        public static final int showObjNo = 0x7f060005;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
    }
    public static final class styleable {
        /** Attributes that can be used with a CameraBridgeViewBase.
           @see #CameraBridgeViewBase_camera_id
           @see #CameraBridgeViewBase_show_fps
         */
        public static final int[] CameraBridgeViewBase = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.example.opencvcameraview.R.attr#camera_id}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
        */
        public static final int CameraBridgeViewBase_camera_id = 1;
        /**
          <p>This symbol is the offset where the {@link com.example.opencvcameraview.R.attr#show_fps}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
        */
        public static final int CameraBridgeViewBase_show_fps = 0;
    }
}
