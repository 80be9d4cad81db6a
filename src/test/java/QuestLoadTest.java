import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Quest.load reads a reply-27 frame in the field order of the stand-in server (protocol.md). */
public class QuestLoadTest {

	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);

	void bstr(String s) throws IOException {

		// Title strings carry a one-byte length, so they hold at most 255 bytes.
		byte[] b = s.getBytes("UTF-8");
		out.writeByte(b.length);
		out.write(b);
	}

	/** A record up to its requirement blocks; the caller writes them and the rest. */
	void head(int id, int flags, int state, String title, String description) throws IOException {

		// Values derived from id so that each field can be told apart. Id 11 gives group 111,
		// dataA 77 and dataB -11.
		out.writeShort(id);
		out.writeShort(id + 100);
		out.writeByte(flags);
		out.writeByte(state);
		out.writeInt(id * 7);
		out.writeInt(-id);
		bstr(title);
		// The description's length is a short, unlike the title's byte.
		byte[] b = description.getBytes("UTF-8");
		out.writeShort(b.length);
		out.write(b);
	}

	/** One requirement of type 0 (have/need) or none, no other blocks, then status and the tail. */
	void simple(int id, int state, int status, int have, int need) throws IOException {

		head(id, 0, state, "q" + id, "");
		// Count of requirement blocks of type 0.
		out.writeByte(need > 0 ? 1 : 0);
		if (need > 0) {
			out.writeInt(900 + id);
			bstr("npc");
			out.writeShort(have);
			out.writeShort(need);
		}
		// No item blocks and no named-progress blocks, then the status.
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(status);
		// Duration 0, category -1, and a target count of 0.
		out.writeLong(0);
		out.writeByte(-1);
		out.writeByte(0);
	}

	@Test
	public void aQuestsFrameReadsEveryFieldAndSortsCompletableQuestsOfTypeZeroFirst() throws Exception {

		Midlet.start();
		String place = Game.getText(712);
		// Text 712 becomes the place name and "$" becomes a line break.
		head(11, 9, 3, "Wolves", "Hunt in " + place + "$then return");
		out.writeByte(1); // kill counters
		out.writeInt(501);
		bstr("wolf");
		out.writeShort(1);
		out.writeShort(5);
		out.writeByte(1); // items in the bag
		out.writeInt(3002);
		bstr("pelt");
		out.writeShort(4);
		out.writeByte(1); // named progress
		out.writeUTF("talk");
		out.writeShort(2);
		out.writeShort(3);
		out.writeByte(2); // status: completed
		// Read as seconds: 90 becomes durationMs 90000.
		out.writeLong(90);
		out.writeByte(0); // category 0: a place name replaces text 712
		out.writeByte(1);
		bstr("Elder");
		out.writeByte(2);
		out.writeByte(3);
		out.writeShort(7);
		out.writeShort(120);
		out.writeShort(140);
		simple(12, 1, 1, 0, 0); // completable, state 1: key -128 + 1
		head(13, 0, 0, "q13", ""); // completable, state 0: key -128
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(1);
		out.writeUTF("named");
		out.writeShort(2);
		out.writeShort(2);
		out.writeByte(1);
		out.writeLong(0);
		out.writeByte(-1);
		out.writeByte(6); // not 1..5: no targets follow
		simple(14, 1, 0, 0, 0); // status 0: key = state 1
		simple(15, 0, 1, 1, 2); // short of its count: key = state 0

		// Clears the list so that only these five quests are present.
		Quest.clearAll();
		DataReader reader = new DataReader(27, bytes.toByteArray());
		LoadCallback callback = new LoadCallback();
		// eof is set only once the fifth record has used up the frame.
		for (int n = 0; n < 5; n++) {
			assertFalse(callback.eof);
			new Quest().load(reader, callback);
		}
		assertTrue(callback.eof);

		Quest q = Quest.findById(11);
		assertEquals(111, q.groupId);
		assertTrue(q.isHidden() && q.isLocked());
		assertEquals(3, q.state);
		assertEquals(77, q.dataA);
		assertEquals(-11, q.dataB);
		assertEquals("Wolves", q.title);
		assertEquals("Hunt in " + Strings.names[0] + "\nthen return", q.description);
		assertEquals(3, q.requirements.size());
		// The item requirement reads count 0 and required 4 from its one short. The named progress
		// has itemId 0.
		int[][] reqs = { { 0, 501, 1, 5 }, { 1, 3002, 0, 4 }, { 2, 0, 2, 3 } };
		String[] names = { "wolf", "pelt", "talk" };
		for (int i = 0; i < 3; i++) {
			QuestRequirement r = (QuestRequirement) q.requirements.elementAt(i);
			assertArrayEquals(reqs[i], new int[] { r.type, r.itemId, r.count, r.required });
			assertEquals(names[i], r.name);
		}
		assertTrue(q.completed);
		assertEquals(90000, q.durationMs);
		assertEquals(0, q.category);
		assertEquals(1, q.targets.size());
		ItemEntry reward = (ItemEntry) q.targets.elementAt(0);
		assertEquals("Elder", reward.name);
		assertArrayEquals(new int[] { 2, 3, 7, 120, 140 },
				new int[] { reward.amount, reward.style, reward.type, reward.posX, reward.posY });
		assertEquals(0, Quest.findById(13).targets.size());
		assertEquals("q14", Quest.findById(14).title);

		Quest.sortAll();
		int[] order = new int[5];
		for (int i = 0; i < 5; i++)
			order[i] = ((Quest) Quest.allQuests.elementAt(i)).id;
		// Ascending sort key: 13 (-128), 12 (-127), 15 (0), 14 (1), 11 (3).
		assertArrayEquals(new int[] { 13, 12, 15, 14, 11 }, order);

		// q13 reaches its count and is announced with no targets to name.
		Quest bare = Quest.findById(13);
		bare.updateRequirement((byte) 2, 0, 2, false);
		bare.announceCompletion();
		assertTrue(bare.canComplete());
	}
}
