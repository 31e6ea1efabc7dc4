package com.amazon.device.rdmapplication;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        public static final int aa_battery=0x7f05001b;
        public static final int aaa_battery=0x7f05001c;
        public static final int app_name=0x7f050013;
        public static final int aspen_contact_customer_support_message=0x7f050044;
        public static final int aspen_name_full=0x7f050006;
        public static final int aspen_name_short=0x7f050004;
        public static final int aspen_update_duration=0x7f050020;
        public static final int aspen_update_failed_low_battery_detail=0x7f050041;
        public static final int aspen_update_start_toast=0x7f05004f;
        public static final int aspen_update_successful_silent=0x7f05004d;
        public static final int aspen_update_successful_title=0x7f05004c;
        public static final int aspen_update_successful_toast=0x7f05004e;
        public static final int bluetooth_settings=0x7f05003a;
        public static final int button_interrupt_text=0x7f05002c;
        public static final int button_resume_text=0x7f05002d;
        public static final int cancel_text=0x7f050017;
        public static final int connected=0x7f050034;
        public static final int contact_customer_support_message=0x7f050043;
        public static final int content_description_progress_bar=0x7f050028;
        public static final int continue_text=0x7f050016;
        public static final int controller_contact_customer_support_message=0x7f050056;
        public static final int controller_icon_description=0x7f050033;
        public static final int controller_name_full=0x7f050008;
        public static final int controller_name_short=0x7f050003;
        public static final int controller_proximity_instructions=0x7f050050;
        public static final int controller_reboot_warning=0x7f05005b;
        public static final int controller_reboot_warning_title=0x7f05005a;
        public static final int controller_remote_functioning_try_again_message=0x7f050057;
        public static final int controller_update_apply_text=0x7f05000d;
        public static final int controller_update_download_text=0x7f05000e;
        public static final int controller_update_failed_host_low_battery_detail=0x7f050054;
        public static final int controller_update_failed_link_loss_detail=0x7f050055;
        public static final int controller_update_failed_low_battery_detail=0x7f050053;
        public static final int controller_update_failed_title=0x7f050058;
        public static final int controller_update_introduction_text=0x7f05000c;
        public static final int controller_update_remote_software=0x7f050059;
        public static final int controller_update_successful=0x7f050052;
        public static final int controller_update_successful_silent=0x7f05005d;
        public static final int controller_update_successful_title=0x7f05005c;
        public static final int controller_update_warning_text=0x7f050051;
        public static final int device_battery_label=0x7f05002e;
        public static final int device_mac_label=0x7f05002f;
        public static final int device_service_arcus_app_id=0x7f050001;
        public static final int device_type=0x7f050012;
        public static final int device_up_to_date=0x7f050036;
        public static final int device_update_button_text=0x7f050032;
        public static final int device_update_message=0x7f050031;
        public static final int device_version_label=0x7f050030;
        public static final int dfu_success_continue=0x7f050061;
        public static final int dfu_success_description=0x7f050060;
        public static final int dfu_updating_description=0x7f05005f;
        public static final int dfu_updating_title=0x7f05005e;
        public static final int disconnected=0x7f050035;
        public static final int dismiss=0x7f050019;
        public static final int home_button_warning_text=0x7f050021;
        public static final int host_name=0x7f050011;
        public static final int host_name_fire_tv=0x7f05000f;
        public static final int host_name_fire_tv_stick=0x7f050010;
        public static final int important_notes=0x7f05001e;
        public static final int inigo_name_full=0x7f050005;
        public static final int mpi_service_arcus_app_id=0x7f050000;
        public static final int no_controller_found=0x7f050039;
        public static final int no_controller_found_instructions=0x7f05003b;
        public static final int refresh_text=0x7f05001a;
        public static final int remote_battery_instructions=0x7f05001d;
        public static final int remote_functioning_try_again_message=0x7f050045;
        public static final int remote_name_full=0x7f050007;
        public static final int remote_name_short=0x7f050002;
        public static final int remote_proximity_instructions=0x7f05003c;
        public static final int remote_reboot_warning=0x7f050049;
        public static final int remote_reboot_warning_title=0x7f050048;
        public static final int remote_rebooting_message=0x7f050029;
        public static final int remote_update_apply_text=0x7f05000a;
        public static final int remote_update_download_text=0x7f05000b;
        public static final int remote_update_duration=0x7f05001f;
        public static final int remote_update_introduction_text=0x7f050009;
        public static final int remote_update_successful=0x7f05003e;
        public static final int remote_update_successful_silent=0x7f05004b;
        public static final int remote_update_successful_title=0x7f05004a;
        public static final int remote_update_warning_text=0x7f05003d;
        public static final int searching=0x7f050038;
        public static final int try_again=0x7f050018;
        public static final int tts_caption=0x7f050062;
        public static final int update=0x7f050014;
        public static final int update_available=0x7f050015;
        public static final int update_failed_authentication_device_detail=0x7f050027;
        public static final int update_failed_authentication_device_title=0x7f050026;
        public static final int update_failed_host_low_battery_detail=0x7f050040;
        public static final int update_failed_link_loss_detail=0x7f050042;
        public static final int update_failed_link_loss_title=0x7f050023;
        public static final int update_failed_low_battery_detail=0x7f05003f;
        public static final int update_failed_low_battery_title=0x7f050022;
        public static final int update_failed_title=0x7f050046;
        public static final int update_failed_unsupported_device_detail=0x7f050025;
        public static final int update_failed_unsupported_device_title=0x7f050024;
        public static final int update_game_controller=0x7f050037;
        public static final int update_interrupted_detail=0x7f05002b;
        public static final int update_interrupted_title=0x7f05002a;
        public static final int update_remote_software=0x7f050047;
    }
    public static final class attr {
    }
    public static final class raw {
        public static final int dfu_config=0x7f040000;
        public static final int firmware_0x0412_49=0x7f040001;
        public static final int firmware_0x0413_140=0x7f040002;
        public static final int firmware_0x0414_0x0418_34=0x7f040003;
        public static final int firmware_0x0415_10=0x7f040004;
        public static final int firmware_0x041c_16=0x7f040005;
        public static final int firmware_0x041e_15=0x7f040006;
        public static final int firmware_0x041f_30=0x7f040007;
        public static final int firmware_0x0420_14=0x7f040008;
        public static final int firmware_0x0421_34=0x7f040009;
        public static final int firmware_0x0423_0x0424_16=0x7f04000a;
        public static final int firmware_0x0425_35=0x7f04000b;
    }
    public static final class xml {
        public final static int file_provider_paths=0x7f030000;
    }
    public static final class drawable {
        public static final int dismisses=0x7f020000;
        public static final int ic_bt_cellphone=0x7f020001;
        public static final int ic_bt_headphones_a2dp=0x7f020002;
        public static final int ic_bt_headset_hfp=0x7f020003;
        public static final int ic_bt_misc_hid=0x7f020004;
        public static final int ic_bt_network_pan=0x7f020005;
        public static final int ic_bt_pointing_hid=0x7f020006;
        public static final int ic_hurley=0x7f020007;
        public static final int ic_lockscreen_ime=0x7f020008;
        public static final int ic_thunder=0x7f020009;
    }
}
