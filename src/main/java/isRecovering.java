interface isRecovering {
    /**
     * Off: Flags.ENABLED, read from it once, is true.
     */
    boolean enabled = false;
}
