package com.beldeza.lab;

public final class R {

  private R() {}

  public static final class id {
    public static int go = 0x7f0800d6;
    public static int blockedHint = 0x7f08005d;
    public static int blockList = 0x7f08005c;
    public static int call112 = 0x7f080066;
    public static int callParent = 0x7f080068;
    public static int codeInput = 0x7f08007c;
    public static int codeLabel = 0x7f08007d;
    public static int codeLayout = 0x7f08007e;
    public static int deviceLine = 0x7f08009c;
    public static int enrollBtn = 0x7f0800b9;
    public static int enrollOrSync = 0x7f0800ba;
    public static int enrollSub = 0x7f0800bb;
    public static int enrollTitle = 0x7f0800bc;
    public static int heroSub = 0x7f0800de;
    public static int heroTitle = 0x7f0800df;
    public static int hint = 0x7f0800e2;
    public static int level = 0x7f0800fd;
    public static int list = 0x7f080101;
    public static int note = 0x7f08014f;
    public static int openCapabilities = 0x7f080156;
    public static int openProtection = 0x7f080157;
    public static int openSafeBrowser = 0x7f080158;
    public static int ownerStatus = 0x7f08016a;
    public static int parentHint = 0x7f08016e;
    public static int status = 0x7f0801c1;
    public static int syncLine = 0x7f0801c7;
    public static int title = 0x7f0801e7;
    public static int toggleDns = 0x7f0801eb;
    public static int trackLine = 0x7f0801ef;
    public static int unenrollBtn = 0x7f0801fc;
    public static int urlInput = 0x7f080200;
    public static int web = 0x7f08020b;

    private id() {}
  }

  public static final class color {
    public static int cg_accent = 0x7f05002f;
    public static int cg_bg = 0x7f050030;
    public static int cg_card = 0x7f050031;
    public static int cg_ink = 0x7f050032;
    public static int cg_muted = 0x7f050033;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070090;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_capability = 0x7f0b001c;
    public static int activity_enroll = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
    public static int activity_protection = 0x7f0b001f;
    public static int activity_safe_browser = 0x7f0b0020;
    public static int activity_soft_lock = 0x7f0b0021;
    public static int item_capability = 0x7f0b0034;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int block_list_title = 0x7f0e001e;
    public static int call_112 = 0x7f0e0025;
    public static int call_blocked = 0x7f0e0026;
    public static int call_parent = 0x7f0e002e;
    public static int capabilities_intro = 0x7f0e002f;
    public static int capabilities_title = 0x7f0e0030;
    public static int device_line = 0x7f0e0035;
    public static int dns_notif_off = 0x7f0e0036;
    public static int dns_notif_on = 0x7f0e0037;
    public static int dns_permission_denied = 0x7f0e0038;
    public static int dns_start = 0x7f0e0039;
    public static int dns_started = 0x7f0e003a;
    public static int dns_status_off = 0x7f0e003b;
    public static int dns_status_on = 0x7f0e003c;
    public static int dns_stop = 0x7f0e003d;
    public static int dns_stopped = 0x7f0e003e;
    public static int enroll_btn = 0x7f0e003f;
    public static int enroll_code_hint = 0x7f0e0040;
    public static int enroll_code_invalid = 0x7f0e0041;
    public static int enroll_failed = 0x7f0e0042;
    public static int enroll_ok = 0x7f0e0043;
    public static int enroll_open = 0x7f0e0044;
    public static int enroll_sub = 0x7f0e0045;
    public static int enroll_title = 0x7f0e0046;
    public static int enroll_working = 0x7f0e0047;
    public static int enrolled_line = 0x7f0e0048;
    public static int hero_sub = 0x7f0e004e;
    public static int hero_title = 0x7f0e004f;
    public static int lock_activate = 0x7f0e0053;
    public static int lock_body = 0x7f0e0054;
    public static int lock_code_label = 0x7f0e0055;
    public static int lock_hint = 0x7f0e0056;
    public static int lock_title = 0x7f0e0057;
    public static int not_enrolled = 0x7f0e00bc;
    public static int open_capabilities = 0x7f0e00bd;
    public static int open_protection = 0x7f0e00be;
    public static int open_safe_browser = 0x7f0e00bf;
    public static int owner_admin_desc = 0x7f0e00c0;
    public static int owner_provisioned = 0x7f0e00c1;
    public static int owner_status_admin = 0x7f0e00c2;
    public static int owner_status_app = 0x7f0e00c3;
    public static int owner_status_owner = 0x7f0e00c4;
    public static int owner_support_long = 0x7f0e00c5;
    public static int owner_support_short = 0x7f0e00c6;
    public static int parent_call_hint_setup = 0x7f0e00c7;
    public static int parent_call_missing = 0x7f0e00c8;
    public static int parent_call_ready = 0x7f0e00c9;
    public static int parent_setup_bad_pin = 0x7f0e00ca;
    public static int parent_setup_body = 0x7f0e00cb;
    public static int parent_setup_ok = 0x7f0e00cc;
    public static int parent_setup_save = 0x7f0e00cd;
    public static int parent_setup_title = 0x7f0e00ce;
    public static int policy_line = 0x7f0e00d4;
    public static int protection_intro = 0x7f0e00d5;
    public static int protection_title = 0x7f0e00d6;
    public static int safe_browser_go = 0x7f0e00d7;
    public static int safe_browser_hint = 0x7f0e00d8;
    public static int safe_browser_title = 0x7f0e00d9;
    public static int safe_browser_url_hint = 0x7f0e00da;
    public static int soft_lock_body = 0x7f0e00e1;
    public static int soft_lock_emergency = 0x7f0e00e2;
    public static int soft_lock_title = 0x7f0e00e3;
    public static int soft_lock_waiting = 0x7f0e00e4;
    public static int sync_fail = 0x7f0e00e6;
    public static int sync_fail_short = 0x7f0e00e7;
    public static int sync_now = 0x7f0e00e8;
    public static int sync_ok = 0x7f0e00e9;
    public static int sync_working = 0x7f0e00ea;
    public static int track_byod = 0x7f0e00eb;
    public static int unenroll = 0x7f0e00ec;
    public static int unenrolled = 0x7f0e00ed;

    private string() {}
  }

  public static final class style {
    public static int Theme_BeldeZaLab = 0x7f0f0221;

    private style() {}
  }

  public static final class xml {
    public static int device_admin = 0x7f110000;

    private xml() {}
  }
}
