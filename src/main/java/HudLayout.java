/**
 * HUD bar offsets taken from the GameScreen canvas size, read once when the interface initializes.
 */
interface HudLayout {
    int barTopOffset = GameScreen.canvasHeight - 60;
    int barBottomOffset = GameScreen.canvasHeight - 20;
    int barRightOffset = GameScreen.canvasWidth - 30;
    int barHalfWidth = GameScreen.canvasHeight >> 1;
}
