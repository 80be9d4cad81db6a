/*
 * Loads up to 20 sound resources into realized MMAPI players and plays them on two channels.
 * Sounds 0 to 4 use channel 0 and need sfxEnabled; all higher numbers use channel 1 and need
 * musicEnabled. Each channel remembers the one sound it last started. A new request replaces that
 * sound only when the channel is idle, the current sound has a larger priority number, or the
 * caller forces it. init must run before anything plays. suspendAll records what is running and
 * stops it, resumeAll restarts those sounds, and updateMusic counts ticks and frees channel 1
 * after musicLength of them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Listener {
    private static Player[] players;
    /**
     * Raw bytes of each sound, kept beside the player built from them.
     */
    private static byte[][] soundData;
    private static int[] loopCounts;
    private static int[] priorities;

    private static int currentChannel;
    /**
     * Sound index currently assigned to each channel, or -1.
     */
    private static int[] channelSounds;
    private static int[] channelPlaying;

    private static boolean initialized;
    public static boolean sfxEnabled;
    public static boolean musicEnabled;

    private static int musicLength;
    private static int musicTick;
    private static int musicThreshold;
    private static int musicId;
    private static boolean musicRunning;

    static {
        int[] table = { 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        currentChannel = -1;
        channelSounds = new int[2];
        channelPlaying = new int[2];

        initialized = false;
        sfxEnabled = false;
        musicEnabled = false;
    }

    /**
     * A buffer shorter than the header bytes checked throws inside the try and yields null, as
     * does any failure of Manager.createPlayer or realize.
     */
    private static Player createPlayer(byte[] data) {
        try {
            // "RIFF" header means WAV, "#!AMR" means AMR, anything else is played as MIDI
            String type = "audio/midi";
            if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                type = "audio/x-wav";
            } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
                type = "audio/amr";
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void init() {
        if (initialized) {
            return;
        }
        // The arrays are created once and kept, so a retry after a failed init skips players
        // already built.
        if (players == null) {
            players = new Player[20];
            soundData = new byte[20][];
        }
        GameBase.beginPhase("/2");

        try {
            for (int index = 0; index < 20; index++) {
                if (players[index] != null) {
                    continue;
                }
                int resourceId;
                if (index >= 0) {
                    resourceId = index;
                } else {
                    continue;
                }

                if (resourceId >= 0) {
                    // The sound index doubles as the resource id; an empty resource leaves that
                    // slot without a player.
                    soundData[index] = GameBase.readResource(resourceId);
                    if (soundData[index].length > 0) {
                        players[index] = createPlayer(soundData[index]);
                        if (players[index] == null) {
                            new StringBuffer().append("Sound not created right").append(index).toString();
                        }
                    }
                }
            }

            for (byte channel = 0; channel < 2; channel++) {
                channelSounds[channel] = -1;
            }

            initialized = true;
        } catch (Exception e) {
            initialized = false;
        }

        GameBase.endPhase();
        initTables();
    }

    private static void initTables() {
        loopCounts = new int[20];
        priorities = new int[20];

        int index;
        // Defaults are play once (loop count 1) and priority 2; a lower number ranks higher in
        // playChannel.
        for (index = 0; index < 20; index++) {
            loopCounts[index] = 1;
            priorities[index] = 2;
        }

        // The first five sounds loop forever and have the highest priority
        for (index = 0; index < 5; index++) {
            if (index >= 0) {
                loopCounts[index] = -1;
            }

            if (index >= 0) {
                priorities[index] = 0;
            }
        }

    }

    public static void suspendAll() {
        for (int channel = 0; channel < 2; channel++) {
            // Only a player in the STARTED state is recorded; stopAll then stops and clears both
            // channels.
            channelPlaying[channel] = -1;
            if (isChannelPlaying(channelSounds[channel])) {
                channelPlaying[channel] = channelSounds[channel];
            }
        }

        stopAll();
    }

    /**
     * Restarts the sounds recorded by suspendAll and clears the record. Entries of -1 are
     * ignored by playChannel.
     */
    public static void resumeAll() {
        // With both kinds of sound off, the saved record is left untouched for a later call.
        if (!sfxEnabled && !musicEnabled) {
            return;
        }

        for (int channel = 0; channel < 2; channel++) {
            playChannel(channelPlaying[channel], false);
            channelPlaying[channel] = -1;
        }

    }

    private static void stopChannel(int sound) {
        if (sound > -1 && players[sound] != null) {
            try {
                // 400 = STARTED, 300 = PREFETCHED
                if (players[sound].getState() == 400) {
                    players[sound].stop();
                }

                // Stopping leaves a player PREFETCHED; deallocating returns it to REALIZED, so it
                // can start again later.
                if (players[sound].getState() == 300) {
                    players[sound].deallocate();
                    return;
                }
            } catch (Exception e) {
                Game.log(false, "Stop sound exception");
                e.printStackTrace();
                if (players[sound] != null) {
                    players[sound].close();
                }
            }

            return;
        }
    }

    private static void releaseChannel(int channel) {
        stopChannel(channelSounds[channel]);
        channelSounds[channel] = -1;
    }

    public static void stopAll() {
        if (!initialized) {
            return;
        }

        for (int channel = 0; channel < 2; channel++) {
            releaseChannel(channel);
        }

    }

    private static boolean isChannelPlaying(int sound) {
        if (sound > -1 && players[sound] != null) {
            try {
                if (players[sound].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static void play(int sound) {
        playChannel(sound, false);
    }

    private static void playChannel(int sound, boolean force) {
        if (sound < 0) {
            return;
        }
        if (!initialized) {
            return;
        }

        if (sound <= 4 && !sfxEnabled) {
            return;
        }

        if (sound > 4 && !musicEnabled) {
            return;
        }

        int channel = sound <= 4 ? 0 : 1;
        currentChannel = channel;
        if (currentChannel > 1) {
            currentChannel = -1;
        }

        int current = channelSounds[currentChannel];
        boolean higherPriority = false;
        // Re-requesting the effect already running on channel 0 returns without restarting it.
        if (channel == 0 && current == sound) {
            try {
                if (players[current].getState() == 400) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With the tables from initTables, both channels hold sounds of equal priority, so
        // replacement depends on the channel being idle or on force.
        if (current >= 0) {
            higherPriority = priorities[current] > priorities[sound];
        }

        // Example: music 7 is running and 9 is requested without force; the channel is busy and
        // the priorities are equal, so force stays false and 9 is not played.
        if (current < 0) {
            force = true;
        } else if (higherPriority) {
            force = true;
        } else {
            try {
                if (players[current] == null || players[current].getState() != 400) {
                    force = true;
                }
            } catch (Exception e) {
                force = true;
            }
        }

        // The old sound is stopped only when a different one takes the channel; a forced request
        // for the sound already assigned just calls start again.
        if (current >= 0 && force && current != sound) {
            stopChannel(current);
        }

        try {
            if (force) {
                if (current != sound) {
                    channelSounds[currentChannel] = sound;

                    try {
                        if (players[sound].getState() == 100) {
                            players[sound].realize();
                        }
                    } catch (Exception e) {
                        players[sound].realize();
                    }

                    try {
                        if (players[sound].getState() == 200) {
                            players[sound].realize();
                        }
                    } catch (Exception e) {
                        players[sound].prefetch();
                    }

                    // The loop count is set only when the channel switches to this sound; -1 loops
                    // until the player is stopped.
                    players[sound].setLoopCount(loopCounts[sound]);
                }

                players[sound].start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the busy check, so the sound takes its channel even while another plays; the two int
     * arguments are ignored.
     */
    public static void playForced(int sound, int ignoredFirst, int ignoredSecond) {
        playChannel(sound, true);
    }

    public static void updateMusic() {
        if (musicRunning) {
            // musicTick counts calls; reaching musicLength frees channel 1 and ends the run.
            if (++musicTick >= musicLength) {
                releaseChannel(1);
                musicRunning = false;
                return;
            }

            // From musicThreshold on, the request repeats every tick, and while musicId is still
            // playing playChannel leaves it alone.
            if (musicThreshold <= musicTick) {
                playChannel(musicId, false);
            }

        }
    }
}
