/*
 * Fallback values for application properties, kept as two parallel arrays of 37 entries where the
 * name at each index pairs with the value at the same index. Launcher reads them only when the
 * MIDlet has no property of that name.
 */
package unnamed;

public final class JADAttributeConstants {
   /**
    * Besides plain keys, the names include MxDlet- and MyDlet- forms and x- or y- prefixes, which
    * match the per-package keys that Launcher.getAppProperty builds.
    */
   public static final String[] JAD_ATTRIBUTE_NAMES = new String[]{"MxDlet-Name", "Glu-SongList-ID", "Glu-Disable-Cache", "Glu-Use-Double-Buffer", "Glu-Audio-Control", "MIDlet-Permissions", "MIDlet-Data-Size", "Glu-NetworkDownload-Format", "x-Glu-Game", "x-Glu-Build", "x-Glu-Demo-Time-Limit", "Glu-Demo-Play-Limit", "Glu-Demo-Game-Limit", "x-Glu-Demo-URL", "x-Glu-Upsell-URL", "Glu-NetworkDownload-URL", "MIDlet-Name", "MyDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-Description", "MIDlet-Icon", "y-Glu-Demo-Time-Limit", "Glu-Idle-Threshold", "Glu-Wap-Type", "Glu-Softkey-Reverse", "Glu-Feature", "y-Glu-Game", "Glu-Locale", "y-Glu-Build", "MIDlet-Jar-URL", "MIDlet-Jar-Size", "MIDlet-1", "Glu-Demo-Enabled", "y-Glu-Demo-URL", "Glu-Upsell-Enabled", "y-Glu-Upsell-URL"};
   /**
    * This array must keep the same length and order as the names; a lookup returns the value of
    * the first equal name.
    */
   public static final String[] JAD_ATTRIBUTE_VALUES = new String[]{"Demo Guitar Hero 5 Mobile", "2", "true", "true", "om-150 oh-150", "javax.microedition.io.Connector.http, javax.microedition.io.Connector.file.read, javax.microedition.io.Connector.file.write", "5000", "0", "ghero5", "sonyericsson_k800-multi-leads", "90000", "4", "3", "http://moregames.vendor.example/rdr/?c=tmsE01&a=demo&t=ghero5&o=operator_es", "http://moregames.vendor.example/rdr?o=operator_es&t=ghero5&a=more&c=tmsE01", "http://ghero.vendor.example/ghero/fe", "World Series of Poker HL", "World Series of Poker HL", "Example Games", "1.0.0", "This is the WSOP3", "/i.png", "60000", "0", "2", "false", "2d", "wsop3", "multi", "nokia_c5-multi-leads", "vendor_wsop3_samsung_f480_de_en_es_fr_it_pt_ptbr_pl_v1_0_0_full.jar", "560323", "World Series of Poker HL,/i.png,null", "true", "http://moregames.vendor.example/rdr?o=operator_es&t=wsop3&a=demo&c=tmsE01", "true", "http://moregames.vendor.example/rdr?o=operator_es&t=wsop3&a=more&c=tmsE01"};
}
