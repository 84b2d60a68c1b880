package com.dalnevo.faceblur;

/**
 * Values shared by every screen: file names, sticker asset folders, the current choices and the
 * broadcast names the sticker lists use.
 */
public class globals {

    public static Boolean adsEnabled = true;
    public static Boolean isGooglePlay = true;

    // Every image is saved as PNG.
    public static String photoName = "photo";
    public static String photoExt = ".png";
    public static String dirName = "imageDir";
    public static String shapePhotoName = "shape";
    public static String shapePhotoName2 = "shapeinverse";
    public static String tmpName = "faceblurtmp";

    // Side of the square box that previews are fitted into.
    public static float previewSize = 1024f;

    public static Boolean didChangeBitmap = false;
    public static Boolean didWork = false;
    public static Boolean showSave = false;

    // 1 is the plain blur, 2 the swirl.
    public static int currentBlurEffect = 1;

    public static String assetsDir = "stickers";
    public static String assetsDirHiRes = "stickershires";
    public static String stickerDir = "";
    public static String stickerRes = "";

    // Offset of the sticker's top-left corner from the shown photo's top-left corner.
    public static float relX = 0f;
    public static float relY = 0f;

    public static String dirgetter = "stickerDirPicked";
    public static String dirgot = "stickerDir";
    public static String imggetter = "stickerImgPicked";
    public static String imggot = "stickerImg";

    public static int STICKER_IMG_REQUEST_CODE = 1;
    public static int STICKER_ADD_REQUEST_CODE = 2;
}
