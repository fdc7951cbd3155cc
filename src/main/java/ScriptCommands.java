/**
 * Argument bytes of the stage-script commands 100 and up, indexed by command - 100: 101 stage id,
 * 102 sound id, 104 shake (two shorts and a byte), 105 label dialog (mode, first, last), 106 move
 * (four shorts), 108 text id, 109 (mode, reset flag, action id). runScript and parseStageData skip
 * this many bytes after each such command.
 */
interface ScriptCommands {
	int[] COMMAND_ARG_SIZES = { 0, 2, 2, 0, 5, 6, 8, 0, 2, 6 };
}
