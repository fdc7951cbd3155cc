interface Flags {


    /**
     * True whenever isRecovering.enabled is false, fixed once this interface initializes.
     */
    boolean ENABLED = !isRecovering.enabled;
}
