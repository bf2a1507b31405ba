package ca.draroto.rcvr;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int rcvr_banner = 2131034213;

    public static int rcvr_icon = 2131034214;
  }

  public static final class layout {
    private layout() {}

    public static int guide_video = 2131296267;
  }

  public static final class string {
    private string() {}

    public static int cloud_delete_account = 2131427339;

    public static int cloud_delete_confirmation = 2131427340;

    public static int cloud_delete_failed = 2131427341;

    public static int cloud_delete_success = 2131427342;

    public static int guide_refreshing = 2131427398;

    public static int guide_unavailable = 2131427399;

    public static int receiver_002c7c684 = 2131427463;

    public static int receiver_02c255953 = 2131427464;

    public static int receiver_092b81df3 = 2131427465;

    public static int receiver_09f33ac91 = 2131427466;

    public static int receiver_124d677d1 = 2131427467;

    public static int receiver_128c88c64 = 2131427468;

    public static int receiver_148ca987b = 2131427469;

    public static int receiver_1f2648bbe = 2131427470;

    public static int receiver_22d51e852 = 2131427471;

    public static int receiver_235df0b17 = 2131427472;

    public static int receiver_239c064e0 = 2131427473;

    public static int receiver_25d57dbf0 = 2131427474;

    public static int receiver_280701c46 = 2131427475;

    public static int receiver_2fbf144bb = 2131427476;

    public static int receiver_36b63a379 = 2131427477;

    public static int receiver_403922c40 = 2131427478;

    public static int receiver_40ff3d974 = 2131427479;

    public static int receiver_41fedbf3a = 2131427480;

    public static int receiver_42dd586c0 = 2131427481;

    public static int receiver_4e41bd597 = 2131427482;

    public static int receiver_4fa98188e = 2131427483;

    public static int receiver_52f1cac52 = 2131427484;

    public static int receiver_5e872d0f2 = 2131427485;

    public static int receiver_68a5341fc = 2131427486;

    public static int receiver_6b29fb139 = 2131427487;

    public static int receiver_6bf2d3546 = 2131427488;

    public static int receiver_711e5f2e1 = 2131427489;

    public static int receiver_7647478ac = 2131427490;

    public static int receiver_7b2afe7ef = 2131427491;

    public static int receiver_7c4ec0229 = 2131427492;

    public static int receiver_7fbeea9fb = 2131427493;

    public static int receiver_89bd8db00 = 2131427494;

    public static int receiver_9581d056e = 2131427495;

    public static int receiver_96c335968 = 2131427496;

    public static int receiver_99af6606f = 2131427497;

    public static int receiver_a4fcb8460 = 2131427498;

    public static int receiver_a564cb155 = 2131427499;

    public static int receiver_a5cf5eb6e = 2131427500;

    public static int receiver_b4463f517 = 2131427501;

    public static int receiver_b827f85c5 = 2131427502;

    public static int receiver_bd299aad4 = 2131427503;

    public static int receiver_c11ce5fbe = 2131427504;

    public static int receiver_c6945f452 = 2131427505;

    public static int receiver_d1b0edf7d = 2131427506;

    public static int receiver_d490eb759 = 2131427507;

    public static int receiver_dbd9ab7db = 2131427508;

    public static int receiver_dd74a447f = 2131427509;

    public static int receiver_ddd913203 = 2131427510;

    public static int receiver_dde01a173 = 2131427511;

    public static int receiver_de0366fc2 = 2131427512;

    public static int receiver_dee312b01 = 2131427513;

    public static int receiver_def226574 = 2131427514;

    public static int receiver_e19633ea1 = 2131427515;

    public static int receiver_e658be766 = 2131427516;

    public static int receiver_e65e777e2 = 2131427517;

    public static int receiver_ecad02217 = 2131427518;

    public static int receiver_ef23a5940 = 2131427519;

    public static int receiver_ef41278b4 = 2131427520;

    public static int receiver_ef6691545 = 2131427521;

    public static int text_2a879e8713 = 2131427531;

    public static int text_2cb491a016 = 2131427532;

    public static int text_2ce2c4f2e4 = 2131427533;

    public static int text_30198d4017 = 2131427534;

    public static int text_33d4ff868e = 2131427535;

    public static int text_38171e935c = 2131427536;

    public static int text_3d94f20ec8 = 2131427537;

    public static int text_408e6fe86c = 2131427538;

    public static int text_4095f05988 = 2131427539;

    public static int text_42623b97b4 = 2131427540;

    public static int text_4303250da3 = 2131427541;

    public static int text_46ad3916f6 = 2131427542;

    public static int text_488242080b = 2131427543;

    public static int text_4d8e1fcd8a = 2131427544;

    public static int text_4ed117e09c = 2131427545;

    public static int text_51869025f8 = 2131427546;

    public static int text_5e5d0216ce = 2131427547;

    public static int text_615d91e5e1 = 2131427548;

    public static int text_66d494a844 = 2131427549;

    public static int text_6acbc55147 = 2131427550;

    public static int text_71dc74873e = 2131427551;

    public static int text_721e5b29ab = 2131427552;

    public static int text_733d1c7426 = 2131427553;

    public static int text_812f42b06e = 2131427554;

    public static int text_867b30f3a4 = 2131427555;

    public static int text_9358f26ae2 = 2131427556;

    public static int text_9456396aa3 = 2131427557;

    public static int text_a6a57cf780 = 2131427558;

    public static int text_a8a43397ba = 2131427559;

    public static int text_a938830a5c = 2131427560;

    public static int text_b2c124536d = 2131427561;

    public static int text_b6247586a5 = 2131427562;

    public static int text_c189aa68e1 = 2131427563;

    public static int text_c4c7835d94 = 2131427564;

    public static int text_c535b72b84 = 2131427565;

    public static int text_c5e46de427 = 2131427566;

    public static int text_c64a578349 = 2131427567;

    public static int text_c671baa7f4 = 2131427568;

    public static int text_cc26b93d0e = 2131427569;

    public static int text_cdaaab442d = 2131427570;

    public static int text_d0dbc6b896 = 2131427571;

    public static int text_d8f2579da6 = 2131427572;

    public static int text_ef9e821ac8 = 2131427573;

    public static int text_f19bb4113d = 2131427574;

    public static int text_f22faffd36 = 2131427575;

    public static int text_ff9c8b8c06 = 2131427576;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131623936;
  }
}
