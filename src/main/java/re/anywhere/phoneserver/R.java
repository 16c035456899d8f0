package re.anywhere.phoneserver;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int anywherelogo_draft_3=0x7f020000;
        public static final int backarrow=0x7f020001;
        public static final int backleftarrow=0x7f020002;
        public static final int backrightarrow=0x7f020003;
        public static final int democompass=0x7f020004;
        public static final int frontarrow=0x7f020005;
        public static final int fwdleftarrow=0x7f020006;
        public static final int fwdrightarrow=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int icon1=0x7f020009;
        public static final int icon2=0x7f02000a;
        public static final int icon_original=0x7f02000b;
        public static final int icons=0x7f02000c;
        public static final int leftarrow=0x7f02000d;
        public static final int rightarrow=0x7f02000e;
    }
    public static final class id {
        public static final int Button01=0x7f06000e;
        public static final int Button02=0x7f06000f;
        public static final int Button03=0x7f060010;
        public static final int Button04=0x7f060011;
        public static final int Connect=0x7f060017;
        public static final int Exit=0x7f060012;
        public static final int Orientation=0x7f060015;
        public static final int SaveFrames=0x7f060016;
        public static final int SendCmd=0x7f060014;
        public static final int StartServer=0x7f060013;
        public static final int TextView01=0x7f06000c;
        public static final int TextView02=0x7f06000d;
        public static final int back=0x7f06000a;
        public static final int backleft=0x7f060009;
        public static final int backright=0x7f06000b;
        public static final int frame=0x7f060001;
        public static final int fwd=0x7f060006;
        public static final int fwdleft=0x7f060007;
        public static final int fwdright=0x7f060005;
        public static final int image=0x7f060002;
        public static final int layout=0x7f060000;
        public static final int left=0x7f060008;
        public static final int progress=0x7f060003;
        public static final int right=0x7f060004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int options_menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
