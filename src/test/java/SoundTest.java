/*
 * Reads the /sou pack's header to learn each clip's end offset, then checks the clips the running
 * game holds. A clip's length is its end minus the previous end. Muting through menu 7 stops clips
 * from being loaded at all. Unmuting plays sound 1, and with soundMuted cleared, sound 3 loads at
 * full length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** Sounds from /sou through MicroEmulator's Manager, and the sound setting that mutes them. */
public class SoundTest {
    @Test
    public void clipsAreReadFromTheSoundPackAndPlayedUnlessMuted() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/sou"));
        // Header is a big-endian short count followed by count ints, each the end offset of one
        // clip in the data.
        int count = in.readShort();
        int[] end = new int[count];
        for (int i = 0; i < count; i++) {
            end[i] = in.readInt();
        }
        in.close();
        assertTrue("ids 0..10 are played", count >= 11);

        GameRun game = GameRun.toMainMenu();
        byte[][] clips = (byte[][]) game.get("soundData");
        String[] types = (String[]) game.get("soundTypes");
        assertEquals(count, clips.length);
        // Clip 0 starts at the data's first byte, so its length is end[0] itself.
        assertEquals("the title's sound 0", end[0], clips[0].length);
        assertEquals("RIFF", new String(clips[0], 0, 4, "ISO-8859-1"));
        assertEquals("audio/x-wav", types[0]);
        // Without an audio line MicroEmulator's Manager refuses the player; with one, sound 0 is
        // the current sound.
        assertTrue(game.get("musicPlayer") == null ? game.getInt("currentSound") == -1 : game.getInt("currentSound") == 0);

        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(7);
        game.key(GameRun.FIRE);
        assertEquals("muted", 1, game.getInt("soundMuted"));
        game.invoke("playSound", new Class<?>[] {int.class}, Integer.valueOf(3));
        // playSound returns before loading while muted, so the slot stays null.
        assertNull("a muted sound is not even loaded", clips[3]);
        game.key(GameRun.FIRE);
        // For example, ends {100, 250} would give clip 1 a length of 150.
        assertEquals("unmuting plays sound 1", end[1] - end[0], clips[1].length);
        // Set directly rather than by key, so the menu toggle plays nothing here.
        game.set("soundMuted", Boolean.FALSE);
        game.invoke("playSound", new Class<?>[] {int.class}, Integer.valueOf(3));
        assertEquals(end[3] - end[2], clips[3].length);
        // Stops whatever sound is current so nothing keeps playing after the test.
        game.invoke("stopSound", new Class<?>[] {int.class}, Integer.valueOf(game.getInt("currentSound")));
    }
}
