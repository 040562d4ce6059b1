package com.bravenix.applib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200e2;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
		public static final int share_success = 0x7f05004b;
		public static final int share_failure = 0x7f05004c;
		public static final int share_cancel = 0x7f05004d;

        public static final int define_roundedimageview = 0x7f050041;
        public static final int library_roundedimageview_author = 0x7f050042;
        public static final int library_roundedimageview_authorWebsite = 0x7f050043;
        public static final int library_roundedimageview_isOpenSource = 0x7f050049;
        public static final int library_roundedimageview_libraryDescription = 0x7f050045;
        public static final int library_roundedimageview_libraryName = 0x7f050044;
        public static final int library_roundedimageview_libraryVersion = 0x7f050046;
        public static final int library_roundedimageview_libraryWebsite = 0x7f050047;
        public static final int library_roundedimageview_licenseId = 0x7f050048;
        public static final int library_roundedimageview_repositoryLink = 0x7f05004a;
    }
    public static final class style {

        public static final int AppBaseTheme=0x7f060000;

        /**
Application theme.
         */
        public static final int AppTheme=0x7f060001;        
    }
    
    public static final class color {
        public static final int white = 0x7f090013;
    }    
    
    public static final class attr {
         public static final int hwrate=0x7f010084;

         public static final int riv_border_color=0x7f01007e;
         /** corner radius 
           */
         public static final int riv_corner_radius=0x7f01007c;
         /** border width 
           */
         public static final int riv_border_width=0x7f01007d;
         public static final int riv_mutate_background=0x7f01007f;
         public static final int riv_oval=0x7f010080;
         public static final int riv_tile_mode=0x7f010081;
         public static final int riv_tile_mode_x=0x7f010082;
         public static final int riv_tile_mode_y=0x7f010083;
         }

    public static final class styleable {
        /** Attributes that can be used with a HWRelativeLayout.
           @see #HWRelativeLayout_hwrate
         */
        public static final int[] HWRelativeLayout= {
            0x7f010084
        };
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#hwrate}
          attribute's value can be found in the {@link #HWRelativeLayout} array.
        */
        public static final int HWRelativeLayout_hwrate=0;

        /** Attributes that can be used with a RoundedImageView.
           
           @see #RoundedImageView_android_scaleType
           @see #RoundedImageView_riv_border_color
           @see #RoundedImageView_riv_border_width
           @see #RoundedImageView_riv_corner_radius
           @see #RoundedImageView_riv_mutate_background
           @see #RoundedImageView_riv_oval
           @see #RoundedImageView_riv_tile_mode
           @see #RoundedImageView_riv_tile_mode_x
           @see #RoundedImageView_riv_tile_mode_y
         */
        public static final int[] RoundedImageView= {
            0x0101011d, 0x7f01007c, 0x7f01007d, 0x7f01007e,
            0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082,
            0x7f010083
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#scaleType}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_android_scaleType=0;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_border_color}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_border_color=3;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_border_width}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_border_width=2;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_corner_radius}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_corner_radius=1;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_mutate_background}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_mutate_background=4;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_oval}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_oval=5;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_tile_mode}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_tile_mode=6;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_tile_mode_x}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_tile_mode_x=7;
        /**
          <p>This symbol is the offset where the {@link com.bravenix.applib.R.attr#riv_tile_mode_y}
          attribute's value can be found in the {@link #RoundedImageView} array.
        */
        public static final int RoundedImageView_riv_tile_mode_y=8;
    };


    public static final class id {

       public static final int clamp=0x7f07001c;
            public static final int mirror=0x7f07001e;
            public static final int repeat=0x7f07001d;
    }

    
}
