/**
 * The values the settings start from: MainMenu's settings by key (the first value of each) and
 * the options of the chat page (MessageCenterScreen, by label id less 139), which record 4 keeps.
 */
final class Defaults {

	static final int[] settingValues = new int[8];
	static byte[] options = new byte[8];

	static int getOption(int index) {

		// index must be 0 to 7; options holds eight entries.
		return options[index];
	}
}
