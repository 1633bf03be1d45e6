package com.lannolio.alliancemanager;

/**
 * Wrapper class for the resources.
 */
public final class R {
    public static final class array {
        public static final int file_options = 0x7f050000;
    }
    public static final class attr {
        public static final int actionbarCompatItemHomeStyle=0x7f010002;
        public static final int actionbarCompatItemStyle=0x7f010001;
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010003;
        public static final int actionbarCompatTitleStyle=0x7f010000;
        public static final int borderDrawable=0x7f010005;
        public static final int maskDrawable=0x7f010004;
    }
    public static final class color {
        public static final int actionbar_border_color=0x7f060001;
        public static final int actionbar_title_color=0x7f060000;
        public static final int holo=0x7f060003;
        public static final int list_header_bottom_border=0x7f060009;
        public static final int list_header_bottom_border_blue=0x7f06000b;
        public static final int list_header_text=0x7f060008;
        public static final int list_header_text_blue=0x7f06000a;
        public static final int list_row_bottom_border=0x7f060004;
        public static final int list_row_single_text=0x7f060007;
        public static final int list_row_text1=0x7f060005;
        public static final int list_row_text2=0x7f060006;
        public static final int tabs_title_color=0x7f060002;
        public static final int transparent=0x7f06000c;
    }
    public static final class dimen {
        public static final int actionbar_compat_button_home_width=0x7f070002;
        public static final int actionbar_compat_button_width=0x7f070001;
        public static final int actionbar_compat_height=0x7f070000;
    }
    public static final class drawable {
        public static final int ab_backup=0x7f020000;
        public static final int ab_delete=0x7f020001;
        public static final int ab_install=0x7f020002;
        public static final int ab_restore=0x7f020003;
        public static final int ab_uninstall=0x7f020004;
        public static final int actionbar_compat_item=0x7f020005;
        public static final int actionbar_compat_item_focused=0x7f020006;
        public static final int actionbar_compat_item_pressed=0x7f020007;
        public static final int actionbar_shadow=0x7f020008;
        public static final int apn=0x7f020009;
        public static final int applications_image=0x7f02000a;
        public static final int apps=0x7f02000b;
        public static final int background_holo_dark=0x7f02000c;
        public static final int backup=0x7f02000d;
        public static final int bootanimation=0x7f02000e;
        public static final int bootsound_image=0x7f02000f;
        public static final int btn_check_off_disable_focused_holo_dark=0x7f020010;
        public static final int btn_check_off_disable_holo_dark=0x7f020011;
        public static final int btn_check_off_disabled_focused_holo_dark=0x7f020012;
        public static final int btn_check_off_disabled_holo_dark=0x7f020013;
        public static final int btn_check_off_focused_holo_dark=0x7f020014;
        public static final int btn_check_off_holo_dark=0x7f020015;
        public static final int btn_check_off_normal_holo_dark=0x7f020016;
        public static final int btn_check_off_pressed_holo_dark=0x7f020017;
        public static final int btn_check_on_disabled_focused_holo_dark=0x7f020018;
        public static final int btn_check_on_disabled_holo_dark=0x7f020019;
        public static final int btn_check_on_focused_holo_dark=0x7f02001a;
        public static final int btn_check_on_holo_dark=0x7f02001b;
        public static final int btn_check_on_pressed_holo_dark=0x7f02001c;
        public static final int btn_default_disabled_focused_holo_dark=0x7f02001d;
        public static final int btn_default_disabled_holo_dark=0x7f02001e;
        public static final int btn_default_focused_holo_dark=0x7f02001f;
        public static final int btn_default_normal_holo_dark=0x7f020020;
        public static final int btn_default_pressed_holo_dark=0x7f020021;
        public static final int btn_radio_off_disabled_focused_holo_dark=0x7f020022;
        public static final int btn_radio_off_disabled_holo_dark=0x7f020023;
        public static final int btn_radio_off_focused_holo_dark=0x7f020024;
        public static final int btn_radio_off_holo_dark=0x7f020025;
        public static final int btn_radio_off_pressed_holo_dark=0x7f020026;
        public static final int btn_radio_on_disabled_focused_holo_dark=0x7f020027;
        public static final int btn_radio_on_disabled_holo_dark=0x7f020028;
        public static final int btn_radio_on_focused_holo_dark=0x7f020029;
        public static final int btn_radio_on_holo_dark=0x7f02002a;
        public static final int btn_radio_on_pressed_holo_dark=0x7f02002b;
        public static final int button=0x7f02002c;
        public static final int can_execute=0x7f02002d;
        public static final int can_read=0x7f02002e;
        public static final int can_write=0x7f02002f;
        public static final int cant_execute=0x7f020030;
        public static final int cant_read=0x7f020031;
        public static final int cant_write=0x7f020032;
        public static final int checkbox=0x7f020033;
        public static final int clock=0x7f020034;
        public static final int conf=0x7f020035;
        public static final int cross=0x7f020036;
        public static final int database=0x7f020037;
        public static final int doc=0x7f020038;
        public static final int donate=0x7f020039;
        public static final int download_anim=0x7f02003a;
        public static final int download_done=0x7f02003b;
        public static final int download_mode=0x7f02003c;
        public static final int downloads=0x7f02003d;
        public static final int exe=0x7f02003e;
        public static final int externalsd=0x7f02003f;
        public static final int file=0x7f020040;
        public static final int file_link=0x7f020041;
        public static final int flash=0x7f020042;
        public static final int folder=0x7f020043;
        public static final int folder_link=0x7f020044;
        public static final int fonts=0x7f020045;
        public static final int forward=0x7f020046;
        public static final int gbg=0x7f020047;
        public static final int help=0x7f020048;
        public static final int hotboot=0x7f020049;
        public static final int ic_action_externalsd=0x7f02004a;
        public static final int ic_action_refresh=0x7f02004b;
        public static final int ic_action_root=0x7f02004c;
        public static final int ic_action_sdcard=0x7f02004d;
        public static final int ic_action_select=0x7f02004e;
        public static final int ic_downloads=0x7f02004f;
        public static final int ic_launcher=0x7f020050;
        public static final int ic_menu_clear_playlist=0x7f020051;
        public static final int ic_menu_delete=0x7f020052;
        public static final int ic_menu_forward=0x7f020053;
        public static final int ic_menu_refresh=0x7f020054;
        public static final int info=0x7f020055;
        public static final int item_background=0x7f020056;
        public static final int jar=0x7f020057;
        public static final int kernel=0x7f020058;
        public static final int lagfix=0x7f020059;
        public static final int list_focused_holo=0x7f02005a;
        public static final int list_longpressed_holo=0x7f02005b;
        public static final int list_pressed_holo_dark=0x7f02005c;
        public static final int list_selector_background_transition=0x7f02005d;
        public static final int list_selector_disabled_holo_dark=0x7f02005e;
        public static final int lock=0x7f02005f;
        public static final int log=0x7f020060;
        public static final int logo=0x7f020061;
        public static final int model=0x7f020062;
        public static final int modem=0x7f020063;
        public static final int modem_image=0x7f020064;
        public static final int music=0x7f020065;
        public static final int new_item=0x7f020066;
        public static final int old_ota_app=0x7f020067;
        public static final int ota=0x7f020068;
        public static final int packages_image=0x7f020069;
        public static final int pdf=0x7f02006a;
        public static final int photo=0x7f02006b;
        public static final int power=0x7f02006c;
        public static final int power_widget=0x7f02006d;
        public static final int ppt=0x7f02006e;
        public static final int progress_bg_holo_dark=0x7f02006f;
        public static final int progress_horizontal=0x7f020070;
        public static final int progress_indeterminate_horizontal=0x7f020071;
        public static final int progress_primary_holo_dark=0x7f020072;
        public static final int progress_secondary_holo_dark=0x7f020073;
        public static final int progressbar_indeterminate_holo1=0x7f020074;
        public static final int progressbar_indeterminate_holo2=0x7f020075;
        public static final int progressbar_indeterminate_holo3=0x7f020076;
        public static final int progressbar_indeterminate_holo4=0x7f020077;
        public static final int progressbar_indeterminate_holo5=0x7f020078;
        public static final int progressbar_indeterminate_holo6=0x7f020079;
        public static final int progressbar_indeterminate_holo7=0x7f02007a;
        public static final int progressbar_indeterminate_holo8=0x7f02007b;
        public static final int radio=0x7f02007c;
        public static final int rc_downloadbg=0x7f02007d;
        public static final int reboot=0x7f02007e;
        public static final int recovery=0x7f02007f;
        public static final int rom_config=0x7f020080;
        public static final int script=0x7f020081;
        public static final int scrubber_control_disabled_holo=0x7f020082;
        public static final int scrubber_control_focused_holo=0x7f020083;
        public static final int scrubber_control_normal_holo=0x7f020084;
        public static final int scrubber_control_pressed_holo=0x7f020085;
        public static final int scrubber_control_selector=0x7f020086;
        public static final int scrubber_primary_holo=0x7f020087;
        public static final int scrubber_progress_horizontal=0x7f020088;
        public static final int scrubber_secondary_holo=0x7f020089;
        public static final int scrubber_track_holo_dark=0x7f02008a;
        public static final int sdcard=0x7f02008b;
        public static final int settings=0x7f02008c;
        public static final int sound=0x7f02008d;
        public static final int stat_sys_download_anim0=0x7f02008e;
        public static final int stat_sys_download_anim1=0x7f02008f;
        public static final int stat_sys_download_anim2=0x7f020090;
        public static final int stat_sys_download_anim3=0x7f020091;
        public static final int stat_sys_download_anim4=0x7f020092;
        public static final int stat_sys_download_anim5=0x7f020093;
        public static final int swype=0x7f020094;
        public static final int sysapps=0x7f020095;
        public static final int tab_bottom_holo=0x7f020096;
        public static final int tab_indicator=0x7f020097;
        public static final int tab_pressed_holo=0x7f020098;
        public static final int tab_selected_focused_holo=0x7f020099;
        public static final int tab_selected_holo=0x7f02009a;
        public static final int tab_selected_pressed_holo=0x7f02009b;
        public static final int tab_unselected_focused_holo=0x7f02009c;
        public static final int tab_unselected_holo=0x7f02009d;
        public static final int tab_unselected_pressed_holo=0x7f02009e;
        public static final int tar=0x7f02009f;
        public static final int text=0x7f0200a0;
        public static final int theme=0x7f0200a1;
        public static final int thirdparty=0x7f0200a2;
        public static final int updates_image=0x7f0200a3;
        public static final int video=0x7f0200a4;
        public static final int visual=0x7f0200a5;
        public static final int wallpapers=0x7f0200a6;
        public static final int xls=0x7f0200a7;
        public static final int xml=0x7f0200a8;
        public static final int zip=0x7f0200a9;
    }
    public static final class id {
        public static final int actionbar_compat=0x7f080000;
        public static final int actionbar_compat_item_refresh=0x7f080003;
        public static final int actionbar_compat_item_refresh_progress=0x7f080002;
        public static final int actionbar_compat_title=0x7f080001;
        public static final int app_list_buttons=0x7f080005;
        public static final int button=0x7f080019;
        public static final int button1=0x7f080007;
        public static final int button2=0x7f080008;
        public static final int bytes=0x7f080010;
        public static final int can_execute=0x7f08005d;
        public static final int can_read=0x7f08005b;
        public static final int can_write=0x7f08005c;
        public static final int cancel=0x7f080014;
        public static final int checkBox1=0x7f080061;
        public static final int check_list=0x7f080036;
        public static final int checkall=0x7f080009;
        public static final int date=0x7f080020;
        public static final int delete=0x7f08006b;
        public static final int description=0x7f080011;
        public static final int device_supported_image=0x7f08003d;
        public static final int divider=0x7f08003b;
        public static final int download=0x7f080051;
        public static final int download_mode_button=0x7f080058;
        public static final int downloads=0x7f08006a;
        public static final int downloads_fragment=0x7f080018;
        public static final int externalsd_button=0x7f080060;
        public static final int filename=0x7f08001b;
        public static final int flash_supported_view=0x7f08003e;
        public static final int fragment=0x7f080015;
        public static final int fragment_container=0x7f080039;
        public static final int frame1=0x7f08004b;
        public static final int gridview=0x7f080035;
        public static final int group=0x7f080029;
        public static final int group_execute=0x7f08002c;
        public static final int group_read=0x7f08002a;
        public static final int group_write=0x7f08002b;
        public static final int holder=0x7f080033;
        public static final int hotboot=0x7f08004d;
        public static final int hotboot_button=0x7f080056;
        public static final int icon=0x7f080016;
        public static final int image=0x7f08000a;
        public static final int imageView=0x7f080054;
        public static final int imageView1=0x7f080046;
        public static final int info=0x7f080068;
        public static final int install=0x7f08006c;
        public static final int kernel_supported_image=0x7f08003f;
        public static final int layout_root=0x7f080067;
        public static final int linearLayout1=0x7f080047;
        public static final int linearLayout2=0x7f080045;
        public static final int link_destination_value=0x7f08001e;
        public static final int link_destination_view=0x7f08001d;
        public static final int list=0x7f080037;
        public static final int log=0x7f08001a;
        public static final int menu_refresh=0x7f080004;
        public static final int menubackup=0x7f080069;
        public static final int menudeselectall=0x7f08006f;
        public static final int menuselectall=0x7f08006e;
        public static final int menuuninstall=0x7f08006d;
        public static final int modem_supported_image=0x7f080040;
        public static final int modified=0x7f08005a;
        public static final int open=0x7f080013;
        public static final int others_execute=0x7f08002f;
        public static final int others_read=0x7f08002d;
        public static final int others_write=0x7f08002e;
        public static final int owner=0x7f080025;
        public static final int owner_execute=0x7f080028;
        public static final int owner_read=0x7f080026;
        public static final int owner_write=0x7f080027;
        public static final int pager=0x7f080034;
        public static final int path=0x7f08001c;
        public static final int progressBar=0x7f08000d;
        public static final int progressBar1=0x7f080049;
        public static final int radio0=0x7f080063;
        public static final int radio1=0x7f080064;
        public static final int radio2=0x7f080065;
        public static final int radioGroup1=0x7f080062;
        public static final int radio_list=0x7f080038;
        public static final int radio_list_buttons=0x7f080044;
        public static final int reboot=0x7f08004c;
        public static final int reboot_button=0x7f080053;
        public static final int recovery=0x7f08004f;
        public static final int recovery_button=0x7f080057;
        public static final int recovery_supported_image=0x7f080042;
        public static final int recovery_supported_view=0x7f080041;
        public static final int refresh=0x7f080006;
        public static final int rom_supported_image=0x7f08003c;
        public static final int root_button=0x7f08005e;
        public static final int sdcard_button=0x7f08005f;
        public static final int section_text=0x7f080043;
        public static final int seekBar1=0x7f080048;
        public static final int sgid=0x7f080032;
        public static final int single_text=0x7f08003a;
        public static final int size=0x7f08001f;
        public static final int special=0x7f080030;
        public static final int start=0x7f080012;
        public static final int status=0x7f08000f;
        public static final int status_holder=0x7f08000c;
        public static final int status_text_holder=0x7f08000e;
        public static final int suid=0x7f080031;
        public static final int text=0x7f080017;
        public static final int textView=0x7f080055;
        public static final int textView1=0x7f08004a;
        public static final int textView2=0x7f08004e;
        public static final int textView3=0x7f080050;
        public static final int textView4=0x7f080052;
        public static final int title=0x7f08000b;
        public static final int txt_password=0x7f080066;
        public static final int type=0x7f080059;
        public static final int you=0x7f080021;
        public static final int you_execute=0x7f080024;
        public static final int you_read=0x7f080022;
        public static final int you_write=0x7f080023;
    }
    public static final class layout {
        public static final int app_check_list=0x7f030000;
        public static final int app_update_activity=0x7f030001;
        public static final int download_activity=0x7f030002;
        public static final int download_fragment=0x7f030003;
        public static final int downloadable_list_item=0x7f030004;
        public static final int downloads_activity=0x7f030005;
        public static final int downloads_list_item=0x7f030006;
        public static final int fileinfo_view=0x7f030007;
        public static final int filepermissions_view=0x7f030008;
        public static final int fragment_tabs_pager=0x7f030009;
        public static final int general_fragment=0x7f03000a;
        public static final int image_dialog=0x7f03000b;
        public static final int images_grid=0x7f03000c;
        public static final int installer_activity=0x7f03000d;
        public static final int lagfix_config=0x7f03000e;
        public static final int lockscreen_config=0x7f03000f;
        public static final int log_fragment=0x7f030010;
        public static final int main=0x7f030011;
        public static final int my_check_list=0x7f030012;
        public static final int my_check_list_row=0x7f030013;
        public static final int my_info_list=0x7f030014;
        public static final int my_list=0x7f030015;
        public static final int my_list_header=0x7f030016;
        public static final int my_list_header_blue=0x7f030017;
        public static final int my_list_row=0x7f030018;
        public static final int my_radio_list=0x7f030019;
        public static final int my_radio_list_row=0x7f03001a;
        public static final int nandroid_radio_list=0x7f03001b;
        public static final int ota=0x7f03001c;
        public static final int ota_bootanimation=0x7f03001d;
        public static final int ota_sound=0x7f03001e;
        public static final int power_widget=0x7f03001f;
        public static final int reboot_buttons=0x7f030020;
        public static final int remote_image_activity=0x7f030021;
        public static final int remote_image_fragment=0x7f030022;
        public static final int remote_images_activity=0x7f030023;
        public static final int root_browser_list_row=0x7f030024;
        public static final int root_list=0x7f030025;
        public static final int test_layout=0x7f030026;
        public static final int text_dialog=0x7f030027;
        public static final int view_as_text=0x7f030028;
        public static final int wallpaper_dialog=0x7f030029;
        public static final int zip_browser_list_row=0x7f03002a;
        public static final int zip_list=0x7f03002b;
        public static final int zipflasher=0x7f03002c;
    }
    public static final class menu {
        public static final int ab_backup=0x7f0a0000;
        public static final int ab_download=0x7f0a0001;
        public static final int ab_download_running=0x7f0a0002;
        public static final int ab_downloads=0x7f0a0003;
        public static final int ab_installer=0x7f0a0004;
        public static final int ab_ota=0x7f0a0005;
        public static final int ab_uninstall=0x7f0a0006;
        public static final int app_check_list_menu=0x7f0a0007;
        public static final int main=0x7f0a0008;
    }
    public static final class string {
        public static final int advanced=0x7f09000b;
        public static final int alert=0x7f09000a;
        public static final int already_registered=0x7f090073;
        public static final int app_info=0x7f090052;
        public static final int app_name=0x7f090001;
        public static final int applications=0x7f090038;
        public static final int apply=0x7f090006;
        public static final int backrestore=0x7f090039;
        public static final int backu_restore_system_data=0x7f090049;
        public static final int backup_restore_visual_style=0x7f090048;
        public static final int backup_selected_user_apps=0x7f09002c;
        public static final int backup_user_apps=0x7f090071;
        public static final int backup_visual=0x7f09002f;
        public static final int blank_button=0x7f090002;
        public static final int browse_ota=0x7f09004d;
        public static final int can=0x7f09001a;
        public static final int cancel=0x7f090008;
        public static final int change_csc=0x7f090063;
        public static final int change_csc_warning=0x7f090064;
        public static final int create_new_backup=0x7f090028;
        public static final int create_schortcut_activity=0x7f09000d;
        public static final int delete_selected_user_apps=0x7f09002e;
        public static final int device=0x7f090050;
        public static final int device_info=0x7f09004e;
        public static final int device_support=0x7f090061;
        public static final int download_queue=0x7f090084;
        public static final int error_config=0x7f090072;
        public static final int execute=0x7f09001d;
        public static final int extended_power_config=0x7f09006b;
        public static final int file_date=0x7f090012;
        public static final int file_path=0x7f090013;
        public static final int file_permissions=0x7f090014;
        public static final int file_size=0x7f090011;
        public static final int flash=0x7f090037;
        public static final int flash_file_from_external=0x7f090040;
        public static final int flash_file_from_sd=0x7f09003f;
        public static final int flash_from_sd=0x7f090041;
        public static final int framework=0x7f090032;
        public static final int gcm_deleted=0x7f090079;
        public static final int gcm_error=0x7f090077;
        public static final int gcm_message=0x7f090076;
        public static final int gcm_recoverable_error=0x7f090078;
        public static final int gcm_registered=0x7f090074;
        public static final int gcm_unregistered=0x7f090075;
        public static final int group=0x7f090017;
        public static final int hello=0x7f090000;
        public static final int info_about=0x7f09005d;
        public static final int info_app_version=0x7f09005c;
        public static final int info_device=0x7f090054;
        public static final int info_device_name=0x7f090053;
        public static final int info_display=0x7f090058;
        public static final int info_donate=0x7f09005f;
        public static final int info_forum=0x7f09005e;
        public static final int info_incremental=0x7f090057;
        public static final int info_kernel=0x7f090059;
        public static final int info_modem=0x7f09005a;
        public static final int info_recovery=0x7f09005b;
        public static final int info_release=0x7f090056;
        public static final int info_sdk=0x7f090055;
        public static final int info_support=0x7f090051;
        public static final int install_selected_sys_apps=0x7f090029;
        public static final int install_sysytem_apps=0x7f09006e;
        public static final int lagfix_config=0x7f09006d;
        public static final int link_destination=0x7f090010;
        public static final int lockscreen_config=0x7f09006c;
        public static final int manage_sysytem_apps=0x7f090044;
        public static final int manage_user_apps=0x7f090045;
        public static final int menu_backup_selected=0x7f090024;
        public static final int menu_backups=0x7f090027;
        public static final int menu_delete_selected=0x7f090026;
        public static final int menu_deselect_all=0x7f090021;
        public static final int menu_install_selected=0x7f090022;
        public static final int menu_restore_selected=0x7f090025;
        public static final int menu_select_all=0x7f090020;
        public static final int menu_uninstall_selected=0x7f090023;
        public static final int mods=0x7f090068;
        public static final int nandroid_backup_restore=0x7f09004a;
        public static final int news=0x7f090067;
        public static final int no=0x7f090004;
        public static final int ok=0x7f090005;
        public static final int old_apps=0x7f090065;
        public static final int old_ota_app=0x7f090066;
        public static final int options=0x7f09000c;
        public static final int options_clear=0x7f090081;
        public static final int options_exit=0x7f090082;
        public static final int options_register=0x7f09007f;
        public static final int options_unregister=0x7f090080;
        public static final int ota=0x7f09004c;
        public static final int others=0x7f090018;
        public static final int owner=0x7f090016;
        public static final int partition_info=0x7f09004f;
        public static final int power=0x7f090036;
        public static final int read=0x7f09001b;
        public static final int reboot_download=0x7f09003c;
        public static final int reboot_fastboot=0x7f09003d;
        public static final int reboot_hotboot=0x7f09003e;
        public static final int reboot_phone=0x7f09003a;
        public static final int reboot_recovery=0x7f09003b;
        public static final int reboot_selected_mode=0x7f09000e;
        public static final int refresh=0x7f090083;
        public static final int restore_selected_user_apps=0x7f09002b;
        public static final int restore_user_apps=0x7f090070;
        public static final int restore_visual=0x7f090030;
        public static final int rom_config=0x7f09006a;
        public static final int rom_support=0x7f090062;
        public static final int root_browser=0x7f090042;
        public static final int save=0x7f090007;
        public static final int select_destination=0x7f09000f;
        public static final int server_register_error=0x7f09007d;
        public static final int server_registered=0x7f09007b;
        public static final int server_registering=0x7f09007a;
        public static final int server_unregister_error=0x7f09007e;
        public static final int server_unregistered=0x7f09007c;
        public static final int sgid=0x7f09001f;
        public static final int special=0x7f090019;
        public static final int suid=0x7f09001e;
        public static final int system=0x7f090031;
        public static final int system_backup=0x7f090035;
        public static final int sysytem_apps=0x7f090046;
        public static final int twrp_backup_restore=0x7f09004b;
        public static final int uninstall_selected_sys_apps=0x7f09002a;
        public static final int uninstall_selected_user_apps=0x7f09002d;
        public static final int uninstall_sysytem_apps=0x7f09006f;
        public static final int universal=0x7f090060;
        public static final int user=0x7f090033;
        public static final int user_apps=0x7f090047;
        public static final int user_backup=0x7f090034;
        public static final int view_latest_news=0x7f090069;
        public static final int warning=0x7f090009;
        public static final int write=0x7f09001c;
        public static final int yes=0x7f090003;
        public static final int you=0x7f090015;
        public static final int zip_browser=0x7f090043;
    }
    public static final class styleable {
        public static final int[] BezelImageView = {
            0x7f010004, 0x7f010005
        };
        /**
         * This symbol is the offset where the {@link R.attr#borderDrawable}
         * attribute's value can be found in the {@link #BezelImageView} array.
         */
        public static final int BezelImageView_borderDrawable = 1;
        /**
         * This symbol is the offset where the {@link R.attr#maskDrawable}
         * attribute's value can be found in the {@link #BezelImageView} array.
         */
        public static final int BezelImageView_maskDrawable = 0;
        public static final int[] FragmentArguments = {
            0x01010001
        };
        /**
         * This symbol is the offset where the {@link android.R.attr#label}
         * attribute's value can be found in the {@link #FragmentArguments} array.
         */
        public static final int FragmentArguments_android_label = 0;
        public static final int[] MyGallery = {
            0x0101004c
        };
        /**
         * This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
         * attribute's value can be found in the {@link #MyGallery} array.
         */
        public static final int MyGallery_android_galleryItemBackground = 0;
        public static final int[] MyTheme = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
         * This symbol is the offset where the {@link R.attr#actionbarCompatItemHomeStyle}
         * attribute's value can be found in the {@link #MyTheme} array.
         */
        public static final int MyTheme_actionbarCompatItemHomeStyle = 2;
        /**
         * This symbol is the offset where the {@link R.attr#actionbarCompatItemStyle}
         * attribute's value can be found in the {@link #MyTheme} array.
         */
        public static final int MyTheme_actionbarCompatItemStyle = 1;
        /**
         * This symbol is the offset where the {@link R.attr#actionbarCompatProgressIndicatorStyle}
         * attribute's value can be found in the {@link #MyTheme} array.
         */
        public static final int MyTheme_actionbarCompatProgressIndicatorStyle = 3;
        /**
         * This symbol is the offset where the {@link R.attr#actionbarCompatTitleStyle}
         * attribute's value can be found in the {@link #MyTheme} array.
         */
        public static final int MyTheme_actionbarCompatTitleStyle = 0;
    }
    public static final class xml {
        public static final int appwidget=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
