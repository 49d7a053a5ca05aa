package com.teltario.service.cloudstorage;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int actionmode_bg=0x7f060000;
        public static final int white=0x7f060001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int asus_back=0x7f020000;
        public static final int asus_ep_cancle_task_icon=0x7f020001;
        public static final int asus_ep_cancle_task_icon_p=0x7f020002;
        public static final int asus_ep_download_icon=0x7f020003;
        public static final int asus_ep_ic_folder_element=0x7f020004;
        public static final int asus_ep_ic_new_folder=0x7f020005;
        public static final int asus_ep_ic_path_root=0x7f020006;
        public static final int asus_ep_ic_path_root_press=0x7f020007;
        public static final int asus_ep_task_pause=0x7f020008;
        public static final int asus_ep_task_resume=0x7f020009;
        public static final int asus_ep_trans_icon=0x7f02000a;
        public static final int asus_ep_upload_icon=0x7f02000b;
        public static final int asus_ic_asuswebstorage=0x7f02000c;
        public static final int asus_ic_baiducloud=0x7f02000d;
        public static final int asus_ic_dropbox=0x7f02000e;
        public static final int asus_ic_googledrive=0x7f02000f;
        public static final int asus_ic_homebox=0x7f020010;
        public static final int asus_ic_online=0x7f020011;
        public static final int asus_ic_skydrive=0x7f020012;
        public static final int asus_ic_yandex=0x7f020013;
        public static final int cancel_btn_selector=0x7f020014;
        public static final int ic_bt_config=0x7f020015;
        public static final int ic_launcher=0x7f020016;
        public static final int path_back_selector=0x7f020017;
        public static final int pause_or_resume_btn_selector=0x7f020018;
    }
    public static final class id {
        public static final int action_settings=0x7f0b001e;
        public static final int add_new_folder=0x7f0b0020;
        public static final int apply_setsyncfolder=0x7f0b001f;
        public static final int autoup_setupload_folder_button=0x7f0b0003;
        public static final int autoup_setuploadfolder_pref=0x7f0b0002;
        public static final int cancel_btn=0x7f0b0017;
        public static final int content=0x7f0b0001;
        public static final int description=0x7f0b001b;
        public static final int device_list=0x7f0b0007;
        public static final int downloadProgress=0x7f0b0015;
        public static final int du_icon=0x7f0b0013;
        public static final int du_img=0x7f0b0014;
        public static final int fileNameText=0x7f0b001a;
        public static final int folder_name=0x7f0b000a;
        public static final int icon=0x7f0b0009;
        public static final int loadingprogress=0x7f0b0008;
        public static final int notice1=0x7f0b000c;
        public static final int notice2=0x7f0b000d;
        public static final int notice3=0x7f0b000e;
        public static final int notification=0x7f0b000f;
        public static final int notify_img=0x7f0b0010;
        public static final int notify_progressBar=0x7f0b0011;
        public static final int notify_tx=0x7f0b0012;
        public static final int pathicon=0x7f0b0005;
        public static final int pathstring=0x7f0b0006;
        public static final int pathtitle=0x7f0b0004;
        public static final int pause_or_resume_btn=0x7f0b0018;
        public static final int progressbarList=0x7f0b001d;
        public static final int select=0x7f0b000b;
        public static final int storageTypeText=0x7f0b001c;
        public static final int taskinfo=0x7f0b0019;
        public static final int textViewColorful=0x7f0b0000;
        public static final int twobtns=0x7f0b0016;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int autoup_checkers=0x7f040001;
        public static final int autoup_setsyncfolder=0x7f040002;
        public static final int folderlist_item=0x7f040003;
        public static final int homecloud_notice=0x7f040004;
        public static final int notify_content=0x7f040005;
        public static final int progress_item=0x7f040006;
        public static final int progressbar_actionbar=0x7f040007;
        public static final int progressbar_list=0x7f040008;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
        public static final int menu=0x7f0a0001;
        public static final int syncfolderactionmode=0x7f0a0002;
        public static final int syncfoldermenu=0x7f0a0003;
    }
    public static final class mipmap {
        public static final int asus_ic_homebox=0x7f030000;
    }
    public static final class string {
        public static final int AsusWebstroage=0x7f080035;
        public static final int AuCloud=0x7f080032;
        public static final int BaiDuPCS=0x7f080031;
        public static final int Default=0x7f080039;
        public static final int Dropbox=0x7f080037;
        public static final int Fail_to_bind_service=0x7f08003d;
        public static final int Google_Drive=0x7f080038;
        public static final int HomeCloud=0x7f080034;
        public static final int Notice_account_error=0x7f08003c;
        public static final int Notice_no_device=0x7f08003a;
        public static final int Notice_no_folder=0x7f08003b;
        public static final int OneDrive=0x7f080036;
        public static final int Yandex=0x7f080033;
        public static final int accoutdialogtitle=0x7f080016;
        public static final int action_settings=0x7f080001;
        public static final int app_name=0x7f080000;
        public static final int autoupaccountname=0x7f08001a;
        public static final int autoupapply=0x7f080024;
        public static final int autoupcreatefolder=0x7f080025;
        public static final int autoupnetworkmode=0x7f080023;
        public static final int autouplimit=0x7f08001d;
        public static final int autoupnolimit=0x7f08001e;
        public static final int autoupset=0x7f08001c;
        public static final int autoupsetsummary=0x7f080022;
        public static final int autoupsetsyncfoldertoast=0x7f080026;
        public static final int autoupsettitle=0x7f080020;
        public static final int autoupsyncdata=0x7f08001b;
        public static final int autoupsyncdatatitle=0x7f08001f;
        public static final int btn_OK=0x7f080006;
        public static final int btn_cancel=0x7f080003;
        public static final int btn_pause=0x7f080004;
        public static final int btn_resume=0x7f080005;
        public static final int btn_start=0x7f080008;
        public static final int cameraautoupload=0x7f080012;
        public static final int cancle=0x7f080014;
        public static final int download_fail=0x7f08000e;
        public static final int download_sucess=0x7f08000d;
        public static final int dumdownloadfrom=0x7f080028;
        public static final int dumuploadto=0x7f080029;
        public static final int file_manager=0x7f080042;
        public static final int file_name=0x7f08000b;
        public static final int hello_world=0x7f080002;
        public static final int homecloud_notice_1=0x7f08002b;
        public static final int homecloud_notice_2=0x7f08002c;
        public static final int homecloud_notice_3=0x7f08002d;
        public static final int homecloud_offline=0x7f080040;
        public static final int homecloud_toast_udp_unsupported=0x7f08002f;
        public static final int info=0x7f080007;
        public static final int local=0x7f080041;
        public static final int notification_for_asus_progressBar=0x7f080009;
        public static final int notifystatusfail=0x7f080019;
        public static final int notifystatustext=0x7f080018;
        public static final int notifystatustitle=0x7f080017;
        public static final int progress=0x7f08000c;
        public static final int progressactivity_title=0x7f08002a;
        public static final int setsharefoldertitle=0x7f080021;
        public static final int setsharefoldertoast=0x7f080027;
        public static final int setsync=0x7f080015;
        public static final int setting=0x7f080010;
        public static final int share_fail=0x7f08003f;
        public static final int share_sucess=0x7f08003e;
        public static final int sharevia_name=0x7f08002e;
        public static final int sharevia_unsupport=0x7f080030;
        public static final int storage_type=0x7f08000a;
        public static final int token_invalid=0x7f080043;
        public static final int upload_fail=0x7f08000f;
        public static final int wifi3g=0x7f080013;
        public static final int wifionly=0x7f080011;
    }
    public static final class style {
        public static final int ActionBarStyle=0x7f090003;
        public static final int ActionBarTitleTextStyle=0x7f090004;
        public static final int ActionModeStyle=0x7f09000a;
        public static final int AlertDailogStyle=0x7f090005;
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int CakemixTheme=0x7f090006;
        public static final int CakemixTheme_Translucent=0x7f090007;
        public static final int ProgressInfoActivityStyle=0x7f090002;
        public static final int WhiteTextStyle_Medium=0x7f090009;
        public static final int witeTextStyle=0x7f090008;
    }
    public static final class xml {
        public static final int autopuloadsetting=0x7f050000;
    }
}
