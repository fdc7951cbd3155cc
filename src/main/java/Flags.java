interface Flags {


    /**
     * True whenever isRecovering.enabled is false, fixed once this interface initializes.
     */
    boolean ENABLED = !isRecovering.enabled;

    /**
     * True on phones whose soft keys sit the other way round: the two soft-key icons swap sides
     * (setIcons) and the prompt overlay puts them back in swapped order. MicroEmulator's left soft
     * key is on the left.
     */
    boolean SWAP_SOFTKEYS = false;
}
