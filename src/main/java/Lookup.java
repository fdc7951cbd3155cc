/**
 * Two shared int tables: animFrames holds 57 entries and stepTable 10. The final modifier fixes
 * only the references, so the elements can still be changed.
 */
interface Lookup
{
    public static final int animFrames[] = {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 1, 4, 0, 2, 9, 9, 9, 7, 3, 3, 2, 8, 8, 4, 4, 4, 5, 5, 5, 
        5, 4, 4, 7, 3, 7, 4, 4, 1, 4, 4, 4, 4, 4, 4, 7, 6, 1, 4, 4, 1, 4, 4, 4, 4
    };
    public static final int stepTable[] = {
        1, 1, 2, 5, 4, 3, 3, 5, 2, 1
    };
}
