/**
 * Holds a fixed 176 by 220 screen size, set in the static initializer.
 */
final class ScreenSize
{
    public static int width;
    public static int height;
    
    static 
    {
      width = 176;
      height = 220;
    }
}
