/**
 * Screen-derived layout constants, each computed once at interface initialization from
 * ScreenSize's 176 by 220. Halves use a right shift, so 176 and 220 give 88 and 110, screenWidth
 * << 1 gives 352, and bottomRowY is 180. The begin methods return literals through calls, so the
 * fields set from them are not compile-time constants and are not inlined into callers.
 */
public interface Layout {
    static int beginUnitSize() {
        return 0x42; 
    }
    static int beginInitConst4() {
        return 4; 
    }
    static int beginInitConst8() {
        return 8; 
    }
    static int beginInitConst1() {
        return 1; 
    }

    int unitSize = beginUnitSize();
    int screenWidth = ScreenSize.width;
    int screenHeight = ScreenSize.height;
    int halfScreenWidth = screenWidth >> 1;
    int halfScreenHeight = screenHeight >> 1;
    int[] colorPalette = new int[] {96, 192, -86065491};
    int[] stepValues = new int[] {3, 2, 1};
    int initConst4 = beginInitConst4();
    int initConst8 = beginInitConst8();
    int initConst1 = beginInitConst1();
    int[] outlinePoints = new int[] {140, 130, 140, 90, 30, 90, 30, 280, 140, 280, 140, 180};
    int bottomRowY = screenHeight - 40;
    int bottomRowOffsetY = screenHeight - 30;
    int contentWidth = screenWidth;
    int contentHeight = screenHeight;
    int contentWidthAlias = contentWidth;
    int contentHeightAlias = contentHeight;
    int halfContentWidth = contentWidthAlias >> 1;
    int halfContentHeight = contentHeightAlias >> 1;
    int footerY = screenHeight - 10;
    int doubleScreenWidth = screenWidth << 1;
}
