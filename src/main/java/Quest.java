/*
 * Holds quests read from a binary stream and tracks their progress. load fills one Quest from a
 * DataReader and then hands it to a callback. Static Vectors keep every quest, a listed subset,
 * and the map notices built from quest targets. Item counts reach updateRequirement through
 * updateItemCount and refreshRequirements. updateRequirement stores each count, queues the quest
 * in Game.updatedQuests, and posts notices and status text once a requirement is met. canComplete
 * judges completion from those counts, the live bag and status 1, and sortAll uses it to order
 * quests.
 */
import java.util.Vector;

public final class Quest {

	/**
	 * Every known quest; lookups by id scan it in order and act on the first match.
	 */
	public static Vector allQuests = new Vector();
	public static Vector listedQuests = new Vector();
	public static QuestTracker tracker = new QuestTracker();
	/**
	 * ItemEntry places shown as notices. addNotice keeps name plus position unique, and the quest
	 * notices below fire only while this list is non-empty.
	 */
	public static Vector notices = new Vector();
	public int id;
	public int groupId;
	/**
	 * Bit field: isLocked tests bit 1 and isHidden tests bit 8.
	 */
	private byte flags;
	public byte state;
	public byte category;
	public int sortKey;
	public int dataA;
	public int dataB;
	public String title;
	public String description;
	public int valueA = 0;
	public int valueB = 0;
	public int valueC = 0;
	public int valueD = 0;
	public int valueE = 0;
	public int valueF = 0;
	public int valueG = 0;
	/**
	 * QuestRequirement entries of types 0, 1 and 2, in the order load reads them.
	 */
	public Vector requirements = new Vector();
	/**
	 * Status 2 sets completed, and only status 1 lets canComplete return true.
	 */
	public int status;
	public int durationMs;
	public boolean completed;
	/**
	 * ItemEntry places; the first one is named when the quest becomes completable.
	 */
	public Vector targets = new Vector();
	public Vector choices = new Vector();
	public Vector extras = new Vector();
	public static Vector sharedList = new Vector();
	public static Vector cache = null;

	public static void sortListed() {
		StringUtil.sort(listedQuests, 0, listedQuests.size() - 1, 1);
	}

	public static void sortAll() {
		for (int i = 0; i < allQuests.size(); i++) {
			Quest q = (Quest)allQuests.elementAt(i);
			if (q != null) {
				// A completable quest gets the flag 1 << 7 cut to a byte (-128) plus its state, so it
				// sorts first; otherwise the key is the bare state.
				q.sortKey = q.canComplete() ? (byte)(1 << 7) + q.state : q.state;
			}
		}
		StringUtil.sort(allQuests, 0, allQuests.size() - 1, 5);
	}

	public static Quest findById(int questId) {
		Quest found = null;
		int size = allQuests.size();
		for (int i = 0; i < size; i++) {
			Quest q = (Quest)allQuests.elementAt(i);
			if (q != null && q.id == questId) {
				found = q;
				break;
			}
		}
		return found;
	}

	/**
	 * Removes only the first quest with that id. Returning right after the removal keeps the
	 * cached size from going stale.
	 */
	public static void removeById(int questId) {
		int size = allQuests.size();
		for (int i = 0; i < size; i++) {
			Quest q = (Quest)allQuests.elementAt(i);
			if (q != null && q.id == questId) {
				allQuests.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * notices and tracker are left as they are.
	 */
	public static void clearAll() {
		allQuests.removeAllElements();
		listedQuests.removeAllElements();
	}

	/**
	 * A place already among the notices (same name and position) is not added again.
	 */
	public static void addNotice(int type, String name, int posX, int posY) {
		boolean exists = false;
		for (int i = 0; i < notices.size(); i++) {
			ItemEntry entry = (ItemEntry)notices.elementAt(i);
			if (entry != null && entry.name.equals(name) && entry.posX == posX && entry.posY == posY) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			ItemEntry entry = new ItemEntry();
			entry.name = name;
			entry.posX = posX;
			entry.posY = posY;
			entry.type = type;
			notices.addElement(entry);
		}
	}

	/**
	 * The quests' travel targets that stand on the current map among its markers (its NPCs) become
	 * notices, the places the quest travel leads to.
	 */
	public static void addMapNotices() {
		for (int i = 0; i < allQuests.size(); i++) {
			Quest q = (Quest)allQuests.elementAt(i);
			// The loop condition skips every target of a completed quest.
			for (int k = 0; k < q.targets.size() && !q.completed; k++) {
				ItemEntry target = (ItemEntry)q.targets.elementAt(k);
				for (int m = 0; m < ItemBase.markers.size(); m++) {
					// Targets match markers by name, with type holding the map id. A target
					// matching several markers is still added once, since addNotice drops repeats.
					if (target.type == Game.currentMap && target.name.equals(((MapUnit)ItemBase.markers.elementAt(m)).name)) {
						addNotice(target.type, target.name, target.posX, target.posY);
					}
				}
			}
		}
	}

	/**
	 * Fields are reset before reading. The reads then follow the stream layout: ids, flags, state,
	 * two ints, title, description, three requirement groups, status, duration, category and
	 * targets.
	 */
	public final void load(DataReader reader, LoadCallback callback) {
		id = -1;
		flags = 0;
		sortKey = 0;
		title = "";
		description = "";
		requirements.removeAllElements();
		targets.removeAllElements();

		id = reader.readUShort();
		groupId = reader.readUShort();
		flags = reader.readByte();
		state = reader.readByte();
		dataA = reader.readInt();
		dataB = reader.readInt();
		title = reader.readString(0, reader.readByte());
		description = StringUtil.convertBreaks(reader.readString(0, reader.readUShort()), "$");

		// Type 0 requirements carry their own progress count.
		byte count = reader.readByte();
		for (int i = 0; i < count; i++) {
			QuestRequirement req = new QuestRequirement(this, (byte)0);
			req.itemId = reader.readInt();
			req.name = reader.readString(0, reader.readByte());
			req.count = reader.readShort();
			req.required = reader.readShort();
			requirements.addElement(req);
		}
		// Type 1 requirements start at count 0; canComplete reads their progress from the bag
		// instead.
		count = reader.readByte();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				QuestRequirement req = new QuestRequirement(this, (byte)1);
				req.itemId = reader.readInt();
				req.name = reader.readString(0, reader.readByte());
				req.count = 0;
				req.required = reader.readShort();
				requirements.addElement(req);
			}
		}
		// Type 2 names are read with readUtf rather than as a length-prefixed string.
		count = reader.readByte();
		for (int i = 0; i < count; i++) {
			QuestRequirement req = new QuestRequirement(this, (byte)2);
			req.name = reader.readUtf();
			req.count = reader.readShort();
			req.required = reader.readShort();
			requirements.addElement(req);
		}
		status = reader.readByte();
		if (status == 2)
			completed = true;
		// Seconds become milliseconds, e.g. 90 gives 90000.
		durationMs = (int)reader.readLong() * 1000;

		category = reader.readByte();
		// A category inside Strings.names puts that category's name in place of text 712 in the
		// description.
		if (category < Strings.names.length && category >= 0) {
			description = StringUtil.replace(description, Game.getText(712), Strings.names[category]);
		}
		count = reader.readByte();
		// Targets are read only for counts 1 to 5; any other count reads none of them.
		if (count < 6 && count > 0) {
			for (int i = 0; i < count; i++) {
				ItemEntry target = new ItemEntry();
				target.name = reader.readString(0, reader.readByte());
				target.amount = reader.readByte();
				target.style = reader.readByte();
				target.type = reader.readUShort();
				target.posX = reader.readUShort();
				target.posY = reader.readUShort();
				targets.addElement(target);
			}
		}
		// eof is copied before onLoaded, so the callback can tell whether the stream ended.
		callback.eof = reader.eof;
		callback.onLoaded(this);
	}
	
	/**
	 * Finds the first requirement with that type and itemId, and does nothing if none exists. Any
	 * match closes an open dialog. A rise in count also records notifyUser, queues the quest in
	 * Game.updatedQuests and sets the quest and HUD flags.
	 */
	public final void updateRequirement(byte type, int itemId, int count, boolean notifyUser) {
		int x=-1;
		for (int r=0; r<requirements.size(); r++) {
			if (type == ((QuestRequirement)requirements.elementAt(r)).type && itemId == ((QuestRequirement)requirements.elementAt(r)).itemId) {
				x = r;
				break;
			}
		}
		if (x >= 0 && x < requirements.size()) {
			if (Game.isDialogOpen()) {
				Game.closeDialog();
			}
			QuestRequirement req = (QuestRequirement)requirements.elementAt(x);
			if (req.count < count) {
				req.notifyUser = notifyUser;
				registerInList(this);
				Game.questsDirty = true;
				Game.hudDirty = true;
			}
			// Example with required 5 and a previous count of 3: a new count of 5 fires the
			// follow-up, 7 fires it only when notifyUser is set, and 4 fires nothing.
			int before = req.count;
			req.count = count;
			// The follow-up notices fire at the required count, and once when one update told to
			// the user has it passed.
			if (req.count == req.required || notifyUser && before < req.required && req.count > req.required) {
				// announce the first requirement that is still open, if a target names it
				for (int r=0; r<requirements.size(); r++) {
					QuestRequirement requirement = (QuestRequirement)requirements.elementAt(r);
					if (requirement.count < requirement.required) {
						for (int q=0; q<targets.size(); q++) {
							ItemEntry target = (ItemEntry)targets.elementAt(q);
							if (target.name.equals(requirement.name) || target.aliases.contains(requirement.name)) {
								if (Game.hasOption(1048576)) {
									if (notices.size() > 0) {
										String n = "";
										// The met requirement's name is wrapped in ^r for type 0
										// and ^b otherwise, followed by texts naming the next open
										// requirement.
										n += (req.type == 0 ? "^r"+req.name+"^r" : "^b"+req.name+"^b");
										n += (req.type == 0 ? Game.getText(713) : Game.getText(714));
										n += Game.getText(715);
										n += (requirement.type == 0 ? StringUtil.format(Game.getText(716), requirement.name) : StringUtil.format(Game.getText(717), requirement.name));
										Game.showQuestNotice(n, category, target.type, (short)target.posX, (short)target.posY, target.style, target.name);
									}
								}
								break;
							}
						}
						// Only the first open requirement is considered, whether or not a target
						// names it.
						break;
					}
				}
				// Once everything is met, the first target is announced. A stored quest in state 8
				// swaps the notice for text 1493, while the status line always uses text 719.
				if (canComplete()) {
					ItemEntry target = targets.size() > 0 ? (ItemEntry)targets.elementAt(0) : null;
					if (target != null) {
						if (Game.hasOption(1048576)) {
							if (notices.size() > 0) {
								String msg = StringUtil.format(Game.getText(718), target.name);
								Quest stored = findById(id);
								if (stored != null && stored.state == 8) {
									msg = Game.getText(1493);
								}
								Game.showQuestNotice(msg, category, target.type, 
											(short)target.posX, (short)target.posY, 
											target.style, target.name);
							}
						}
						String n = StringUtil.format(Game.getText(719), title, target.name);
						Game.showStatus(n);
					}
				}
			}
		}
	}

	/**
	 * Posts the same completion notice and status as updateRequirement, without the state 8
	 * variant. Nothing happens unless the quest can complete and has a target.
	 */
	public final void announceCompletion() {
	    if (canComplete()) {
	        ItemEntry target = targets.size() > 0 ? (ItemEntry)targets.elementAt(0) : null;
	        if (target != null) {
	            if (Game.hasOption(1048576)) {
	                if (notices.size() > 0) {
	                    String msg = StringUtil.format(Game.getText(718), target.name);
	                    Game.showQuestNotice(msg, category, target.type,
	                            (short)target.posX, (short)target.posY,
	                            target.style, target.name);
	                }
	            }
	            String n = StringUtil.format(Game.getText(719), title, target.name);
	            Game.showStatus(n);
	        }
	    }
	}
	
	/**
	 * Re-syncs each type 1 requirement with the bag's current count; without a bag nothing
	 * changes.
	 */
	public final void refreshRequirements(boolean notifyUser) {
		if (Game.bagGrid != null) {
			for (int i=0; i<requirements.size(); i++) {
				QuestRequirement requirement = (QuestRequirement)requirements.elementAt(i);
				if (requirement.type == 1) {
					updateRequirement((byte)1, requirement.itemId, Game.bagGrid.countById(requirement.itemId), notifyUser);
				}
			}
		}
	}
	
	/**
	 * Types 0 and 2 use their stored counts and type 1 the live bag count, so bagGrid must exist
	 * when a quest has item requirements. A quest with no requirements completes as soon as its
	 * status is 1.
	 */
	public final boolean canComplete() {
		boolean allMet = true;
		for (int r = 0; r < requirements.size(); r++) {
			QuestRequirement requirement = (QuestRequirement)requirements.elementAt(r);
			int amt = 0;
			if (requirement.type == 0 || requirement.type == 2) {
				amt = requirement.count;
			} else if (requirement.type == 1) {
				amt = Game.bagGrid.countById(requirement.itemId);
			}
			if (amt < requirement.required) {
				allMet = false;
				break;
			}
		}
		if (allMet && status==1)
			return true;
		return false;
	}
	
	public final boolean isHidden() {
		return (flags & 8) > 0;
	}
	
	public final boolean isLocked() {
		return (flags & 1) > 0;
	}

	/**
	 * Types 3 and 6 share names, and any type outside 0 to 10 keeps the fallback texts 720 and
	 * 721.
	 */
	public static String getTypeName(int t, boolean plural) {
		String n = (plural ? Game.getText(720) : Game.getText(721));
    	switch (t) {
    	case 0: n = (plural ? Game.getText(722) : Game.getText(204)); break;
    	case 1: n = (plural ? Game.getText(723) : Game.getText(205)); break;
    	case 2: n = (plural ? Game.getText(724) : Game.getText(206)); break;
    	case 3:
    	case 6: n = (plural ? Game.getText(725) : Game.getText(726)); break;
    	case 4: n = (plural ? Game.getText(727) : Game.getText(712)); break;
    	case 5: n = (plural ? Game.getText(728) : Game.getText(729)); break;
    	case 7: n = (plural ? Game.getText(732) : Game.getText(733)); break;
    	case 8: n = (plural ? Game.getText(1240) : Game.getText(1241)); break;
    	case 9: n = (plural ? Game.getText(1242) : Game.getText(1243)); break;
    	case 10: n = (plural ? Game.getText(1244) : Game.getText(1245)); break;
    	default: break;
    	}
		return n;
	}

	public Quest() {
		id = -1;
	}

	/**
	 * Skipped entirely while screen 3 is shown; otherwise every quest gets the item count with
	 * notifications on.
	 */
	public static void updateItemCount(int itemId, int count) {
		if (!Game.isScreen(3)) {
			int size = allQuests.size();
			for (int i = 0; i < size; i++) {
				Quest q = (Quest)allQuests.elementAt(i);
				if (q != null) {
					q.updateRequirement((byte)1, itemId, count, true);
				}
			}
		}
	}

	/**
	 * Adds the quest to Game.updatedQuests unless a quest with the same id is already there.
	 */
	public static void registerInList(Quest quest) {
		boolean found = false;
		for (int i = 0; i < Game.updatedQuests.size(); i++) {
			Quest other = (Quest)Game.updatedQuests.elementAt(i);
			if (other != null && quest.id == other.id) {
				found = true;
				break;
			}
		}
		if (!found) {
			Game.updatedQuests.addElement(quest);
		}
	}
	
}
