/*
 * Writes a GBK text book into a temporary folder, opens it with PageReader at a chosen byte offset
 * and follows page starts through getBufBegin after each nextPage or previousPage. Every test goes
 * through open, which seeds both buffer ends and draws once before any paging, so page starts are
 * compared only after a first layout. One test instead writes a UTF-8 file and reads the reader's
 * private lines list.
 */
package com.obvanex.appcloud.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ebook reader pages through the book and back to the same page starts, and resumes at a saved position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The 480 by 800 bitmap matches the page size given to PageReader, and native graphics mode
     * gives text real measurements, so page breaks are stable between runs.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    /**
     * Builds 120 paragraphs, each ending in CRLF, with an extra blank CRLF after paragraphs 0, 7,
     * 14 and so on up to 119, which adds 18 empty lines.
     */
    private File book() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            text.append("第").append(i).append("段：从前有座山，山里有座庙，庙里有个老和尚在给小和尚讲故事。\r\n");
            if (i % 7 == 0) {
                text.append("\r\n");
            }
        }
        File f = tmp.newFile("book.txt");
        FileOutputStream out = new FileOutputStream(f);
        // GBK stores each Chinese character in two bytes, so page starts are byte offsets and can
        // be compared with f.length().
        out.write(text.toString().getBytes("GBK"));
        out.close();
        return f;
    }

    /**
     * Setting begin and end to the same saved offset makes the first page laid out start there; 0
     * starts at the top of the book.
     */
    private PageReader open(File f, int savedBegin) throws Exception {
        PageReader reader = new PageReader(480, 800);
        reader.setBufBegin(savedBegin);
        reader.setBufEnd(savedBegin);
        reader.openBook(f.getPath(), "书");
        reader.draw(canvas);
        return reader;
    }

    @Test
    public void pagesForwardToTheEndAndBackToTheSameStarts() throws Exception {
        File f = book();
        PageReader reader = open(f, 0);
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(reader.getBufBegin());
        while (true) {
            reader.nextPage();
            if (reader.isLastPage()) {
                break;
            }
            // Each new page must start strictly after the one before, so a page that does not
            // advance fails here.
            assertTrue(reader.getBufBegin() > starts.get(starts.size() - 1));
            starts.add(reader.getBufBegin());
        }
        assertTrue(starts.size() > 3);
        assertTrue(starts.get(starts.size() - 1) < f.length());

        // This walk back expects the reader to still be on the last recorded start when the loop
        // breaks, so each previousPage lands on the recorded start one step earlier.
        for (int i = starts.size() - 2; i >= 0; i--) {
            reader.previousPage();
            assertEquals(starts.get(i).intValue(), reader.getBufBegin());
            assertFalse(reader.isLastPage());
        }
        reader.previousPage();
        assertTrue(reader.isFirstPage());
        assertEquals(0, reader.getBufBegin());
    }

    @Test
    public void readsAUtf8BookWhoseSampleEndsOnACharactersFirstByte() throws Exception {
        StringBuilder text = new StringBuilder("第一章 山中\n");
        // The heading takes 17 bytes and each 'a' adds one, so the loop stops at exactly 4095
        // bytes. The first of the three bytes of the next character then sits at offset 4095, the
        // last byte of a 4096-byte prefix.
        while (text.toString().getBytes("UTF-8").length < 4095) {
            text.append('a');
        }
        text.append("山里有座庙\n");
        File f = tmp.newFile("utf8.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        PageReader reader = open(f, 0);
        // Reads the private field named lines by reflection, so renaming that field breaks this
        // test.
        assertEquals("第一章 山中", ((List<?>) ReflectionHelpers.getField(reader, "lines")).get(0));
    }

    @Test
    public void resumesAtTheSavedPageStart() throws Exception {
        File f = book();
        PageReader first = open(f, 0);
        first.nextPage();
        first.nextPage();
        // saved is the start of the third page (index 2), and third is the start of the page after
        // it.
        int saved = first.getBufBegin();
        first.nextPage();
        int third = first.getBufBegin();

        PageReader reopened = open(f, saved);
        assertEquals(saved, reopened.getBufBegin());
        reopened.nextPage();
        assertEquals(third, reopened.getBufBegin());
        reopened.previousPage();
        reopened.previousPage();
        first.previousPage();
        first.previousPage();
        // Two steps back from the resumed reader must reach the same start as two steps back on
        // the reader that paged from offset 0.
        assertEquals(first.getBufBegin(), reopened.getBufBegin());
    }
}
