package ghor.apps.musicjunk;

public final class R {
    public static final class array {
        public static final int max_downloads=0x7f050001;
        public static final int max_results=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ask=0x7f020000;
        public static final int bottombar=0x7f020001;
        public static final int btn_download=0x7f020002;
        public static final int btn_pause=0x7f020003;
        public static final int btn_play=0x7f020004;
        public static final int btn_share=0x7f020005;
        public static final int button_divider=0x7f020006;
        public static final int button_mark_off=0x7f020007;
        public static final int button_mark_on=0x7f020008;
        public static final int button_normal=0x7f020009;
        public static final int button_pressed=0x7f02000a;
        public static final int button_selected=0x7f02000b;
        public static final int folder=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int melody=0x7f02000e;
        public static final int mp3=0x7f02000f;
        public static final int shadow=0x7f020010;
        public static final int tab_button=0x7f020011;
        public static final int titlebar=0x7f020012;
    }
    public static final class id {
        public static final int btCopyLyrics=0x7f080016;
        public static final int btDownload=0x7f080018;
        public static final int btPreview=0x7f080019;
        public static final int btSaveLyrics=0x7f080015;
        public static final int btSearch=0x7f080007;
        public static final int btShare=0x7f08001a;
        public static final int btTagApply=0x7f080022;
        public static final int btTagCancel=0x7f080023;
        public static final int bvEditor=0x7f080004;
        public static final int bvMain=0x7f08000b;
        public static final int edTagAlbum=0x7f080020;
        public static final int edTagArist=0x7f08001f;
        public static final int edTagSong=0x7f080021;
        public static final int gwEditor=0x7f080003;
        public static final int ivAlbumArt=0x7f080010;
        public static final int ivEditor=0x7f080005;
        public static final int lvMain=0x7f08000a;
        public static final int menu_editor=0x7f080025;
        public static final int menu_exit=0x7f080027;
        public static final int menu_settings=0x7f080026;
        public static final int myselector=0x7f080024;
        public static final int nmFiles=0x7f08000d;
        public static final int nmProgress=0x7f08000c;
        public static final int nmSize=0x7f08000e;
        public static final int pbDownloadProgress=0x7f080001;
        public static final int sbPlayer=0x7f080017;
        public static final int tvDownloadProgress=0x7f080002;
        public static final int tvDownloadTitle=0x7f080000;
        public static final int tvDownloadsTab=0x7f080009;
        public static final int tvEditor=0x7f080006;
        public static final int tvPreviewBitrate=0x7f080013;
        public static final int tvPreviewDuration=0x7f080012;
        public static final int tvPreviewLyrics=0x7f080014;
        public static final int tvPreviewSize=0x7f080011;
        public static final int tvPreviewTitle=0x7f08000f;
        public static final int tvSearchArtist=0x7f08001c;
        public static final int tvSearchDuration=0x7f08001d;
        public static final int tvSearchTab=0x7f080008;
        public static final int tvSearchTitle=0x7f08001b;
        public static final int tvTagEditor=0x7f08001e;
    }
    public static final class layout {
        public static final int download_item=0x7f030000;
        public static final int editor_activity=0x7f030001;
        public static final int editor_item=0x7f030002;
        public static final int main_activity=0x7f030003;
        public static final int nm_progress=0x7f030004;
        public static final int preview_activity=0x7f030005;
        public static final int search_item=0x7f030006;
        public static final int tag_editor_activity=0x7f030007;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int album=0x7f060017;
        public static final int app_name=0x7f060001;
        public static final int apply=0x7f060019;
        public static final int artist=0x7f060016;
        public static final int auto_albumart=0x7f06000d;
        public static final int auto_lyrics=0x7f06000c;
        public static final int bitrate=0x7f060013;
        public static final int cancel=0x7f06001a;
        public static final int cancel_request=0x7f060028;
        public static final int code_no_sd=0x7f060025;
        public static final int code_no_space=0x7f060026;
        public static final int code_not_found=0x7f060023;
        public static final int code_unknown=0x7f060027;
        public static final int code_wrong_symbols=0x7f060024;
        public static final int copy_lyrics=0x7f06002e;
        public static final int download_added=0x7f060030;
        public static final int download_complete=0x7f06001f;
        public static final int download_failure=0x7f060020;
        public static final int download_path=0x7f060008;
        public static final int downloading=0x7f060022;
        public static final int downloading_files=0x7f060021;
        public static final int downloads=0x7f060002;
        public static final int duration=0x7f060011;
        public static final int editor=0x7f060003;
        public static final int error_while_reading=0x7f06001b;
        public static final int error_while_writing=0x7f06001c;
        public static final int exit=0x7f060005;
        public static final int fetch=0x7f06002b;
        public static final int filesystem_error=0x7f060032;
        public static final int found_by=0x7f060010;
        public static final int lyrics_clipboard=0x7f06002f;
        public static final int lyrics_fetch=0x7f06002c;
        public static final int lyrics_path=0x7f060009;
        public static final int lyrics_saved=0x7f060031;
        public static final int max_downloads=0x7f06000b;
        public static final int max_results=0x7f06000a;
        public static final int network_error=0x7f06000e;
        public static final int no=0x7f06002a;
        public static final int not_found=0x7f06000f;
        public static final int not_mounted=0x7f060014;
        public static final int rescan=0x7f060015;
        public static final int save_lyrics=0x7f06002d;
        public static final int search=0x7f060000;
        public static final int search_hint=0x7f060006;
        public static final int searching=0x7f060007;
        public static final int settings=0x7f060004;
        public static final int size=0x7f060012;
        public static final int song=0x7f060018;
        public static final int sort_by_artist=0x7f060033;
        public static final int write_success=0x7f06001e;
        public static final int writing=0x7f06001d;
        public static final int yes=0x7f060029;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
        public static final int settings=0x7f040001;
    }
}
