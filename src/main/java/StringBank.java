/**
 * Holds up to five pages of zero-terminated string bytes and decodes each page's strings into
 * GameCanvasApp.menuTexts when it is loaded, using a supplied offset table or one buildOffsets
 * derives from the terminators. A page must be loaded before getString returns its strings.
 */
public class StringBank
{
	public static byte[][] pages		= new byte[5][];
	public static short[][] offsets	= new short[5][];

	public static boolean loadPage(int type, byte[] pageData, byte[] offsetData)
	{
		if (type < 0 || type >= 5 || pageData == null)
			throw new IllegalArgumentException();

		// A loaded page is kept, so freePage must run before a type can be reloaded.
		if (pages[type] != null) // already loaded:
			return false;

		pages[type] = pageData;

		/*
		 * Use the supplied offsets:
		 */
		if (offsetData != null)
		{
			// The table starts with a little-endian 16-bit string count, so bytes 3,0 give 3.
			int strNum = (offsetData[0] & 0xFF) | ((offsetData[1] & 0xFF) << 8);

			offsets[type] = new short[strNum];

			GameCanvasApp.menuTexts[type] = new String[strNum];

			for (int i = 0; i < strNum; i++)
			{
				offsets[type][i] = (short) ((offsetData[i * 2 + 2] & 0xFF) + ((offsetData[i * 2 + 3] & 0xFF) << 8));

				int start = (i == 0) ? 0 : (offsets[type][i - 1] & 0xFFFF);
				// Each offset points one past its string's terminator, so for "AB\0C\0" with
				// offsets 3 and 5, string 0 is start 0 size 2 and string 1 is start 3 size 1.
				int size = (offsets[type][i] & 0xFFFF) - start - 1;

				GameCanvasApp.menuTexts[type][i] = new String(pages[type], start, size);
			}

			return true;
		}

		/*
		 * We don't have any offsets. Need to construct them:
		 */
		buildOffsets(type);
		return true;
	}

	public static boolean freePage(int type)
	{
		if (type < 0 || type >= 5)
			throw new IllegalArgumentException();

		if (offsets[type] != null)
			offsets[type] = null;

		if (pages[type] != null)
		{
			pages[type] = null;
			return true;
		}

		return false;
	}

	/*
	 * If no offsets are supplied, build them from the zero terminators in the strings bank:
	 */
	public static void buildOffsets(int type)
	{
		int strNum = 0;

		// Bytes after the last zero form no string.
		for (int i = 0; i < pages[type].length; i++)
		{
			if (pages[type][i] == 0)
				strNum++;
		}

		offsets[type] = new short[strNum];

		GameCanvasApp.menuTexts[type] = new String[strNum];

		int k = 0;

		for (int i = 0; i < pages[type].length; i++)
		{
			// Same one-past-terminator convention as supplied tables; each string ends before its
			// terminator.
			if (pages[type][i] == 0)
			{
				int start = (k == 0) ? 0 : (offsets[type][k - 1] & 0xFFFF);

				GameCanvasApp.menuTexts[type][k] = new String(pages[type], start, i - start);
				offsets[type][k++] = (short) (i + 1);
			}
		}
	}

	public static String getString(int type, int stringId)
	{
		if (type < 0 || type >= 5)
			return "";

		if (pages[type] == null)
			return "";

		return GameCanvasApp.menuTexts[type][stringId];
	}
}
