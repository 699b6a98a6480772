/*
 * Writes a GBK-encoded LRC file, loads it through the static LyricView.lyricLoader, and checks
 * which line indexAt picks for a play time in milliseconds. setSong with the same song keeps the
 * loaded lines, while a different song empties them. The loader is therefore shared state tied to
 * the current song.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lyric page follows the play position through the timed lines of the song playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LyricViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Title, url and id all derive from id, so two ids give two different songs.
     */
    private static SongItem song(String id) {
        return new SongItem("歌手", "歌名" + id, "http://127.0.0.1:18090/app/" + id + ".mp3", id, "pop", null, null,
                null, null, null, null, null, null);
    }

    @Test
    public void currentLineFollowsThePlayTimeUntilTheSongChanges() throws Exception {
        File lrc = tmp.newFile("song.lrc");
        FileOutputStream out = new FileOutputStream(lrc);
        // A line with two time tags gives two entries, and [00:10.0] has only one decimal digit.
        // Sorted by time, the entries are 1000 第一句, 5500 副歌, 10000 第二句 and 20000 副歌. The ti and ar
        // tags add no lines.
        out.write(("[ti:歌名]\n[ar:歌手]\n[00:01.00]第一句\n[00:05.50][00:20.00]副歌\n[00:10.0]第二句\n")
                .getBytes("GBK"));
        out.close();

        LyricView view = new LyricView(RuntimeEnvironment.getApplication(), null);
        view.setSong(song("1"));
        LyricView.lyricLoader.load(lrc);

        LyricView.LyricLoader loader = LyricView.lyricLoader;
        // 500 ms is before the first line at 1000, so the result is -1.
        assertEquals(-1, loader.indexAt(500));
        assertEquals("第一句", loader.lines.get(loader.indexAt(1000)).text);
        // 9999 falls after 5500 and before 10000, so the line at 5500 is picked.
        assertEquals("副歌", loader.lines.get(loader.indexAt(9999)).text);
        assertEquals("第二句", loader.lines.get(loader.indexAt(10000)).text);
        // Past the last time, the last entry is picked, index 3 at 20000.
        assertEquals("副歌", loader.lines.get(loader.indexAt(60000)).text);

        view.setSong(song("1"));
        // Setting the same song again keeps the lines, so index 3 is still found at 60 s.
        assertEquals(3, loader.indexAt(60000));
        view.setSong(song("2"));
        assertEquals(-1, loader.indexAt(60000));
    }
}
