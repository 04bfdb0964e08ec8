/*
 * Checks several model helpers in isolation. MaterialSelector picks the first ad item with a
 * usable material, StreamReader turns a stream into a string, ThrottleTimer gates by elapsed time
 * under Robolectric's settable clock, and PendantData is built from a protocol PendantInfo and
 * sent through a Parcel. The item helper wraps one material with the given creative type and
 * files, and tests combine such items into AdData lists.
 */
package com.ixtavio.mobad.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.SystemClock;

import com.ixtavio.mobad.model.data.AdData;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.model.data.MaterialFileData;
import com.ixtavio.mobad.model.data.PendantData;
import com.ixtavio.mobad.model.util.MaterialSelector;
import com.ixtavio.mobad.model.util.StreamReader;
import com.ixtavio.mobad.model.util.ThrottleTimer;
import com.ixtavio.mobad.protocol.entity.AdProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdModelTest {

    private static AdItemData item(int creativeType, MaterialFileData... files) {
        return new AdItemData(Collections.singletonList(new MaterialData(creativeType, Arrays.asList(files))));
    }

    @Test
    public void selectMaterialPicksFirstItemThatQualifies() {
        MaterialFileData file = new MaterialFileData("https://cdn.example/a.jpg");
        AdItemData fileLess = item(9);
        AdItemData nullFile = item(9, (MaterialFileData) null);
        AdItemData withFile = item(9, file);
        // A null entry, an item with no files and an item whose only file is null all come before
        // the single item with a real file, so the selector must skip the first three.
        AdData adData = new AdData(Arrays.asList(null, fileLess, nullFile, withFile));

        MaterialSelector.Selection selection = MaterialSelector.selectMaterial(adData);

        assertSame(adData, selection.adData);
        assertSame(withFile, selection.adItem);
        assertSame(file, selection.materialFile);
        // The selection links back to the whole AdData and to the chosen item, its material and
        // its file.
        assertEquals(9, selection.material.getCreativeType());
    }

    @Test
    public void creativeTypesFourAndNineToThirteenNeedAFile() {
        // For these creative types an item without a file is skipped, and with nothing else in the
        // list the result is null.
        for (int type : new int[]{4, 9, 10, 11, 12, 13}) {
            assertNull(MaterialSelector.selectMaterial(new AdData(Collections.singletonList(item(type)))));
        }
        // These types are chosen without any file, which leaves materialFile null.
        for (int type : new int[]{3, 5, 8, 14}) {
            MaterialSelector.Selection selection = MaterialSelector.selectMaterial(new AdData(Collections.singletonList(item(type))));
            assertEquals(type, selection.material.getCreativeType());
            assertNull(selection.materialFile);
        }
    }

    @Test
    public void selectMaterialWithoutUsableDataGivesNull() {
        // Null AdData, a null or empty item list, and items whose material lists are null, empty
        // or hold only null all give null instead of a selection.
        assertNull(MaterialSelector.selectMaterial(null));
        assertNull(MaterialSelector.selectMaterial(new AdData(null)));
        assertNull(MaterialSelector.selectMaterial(new AdData(Collections.emptyList())));
        assertNull(MaterialSelector.selectMaterial(new AdData(Arrays.asList(
                new AdItemData(null), new AdItemData(Collections.emptyList()),
                new AdItemData(Collections.singletonList(null))))));
    }

    @Test
    public void readToStringDecodesUtf8AndClosesTheStream() throws IOException {
        // A non-ASCII prefix followed by 3000 characters checks UTF-8 decoding over a longer
        // input.
        String text = "素材-" + "x".repeat(3000);
        AtomicBoolean closed = new AtomicBoolean();
        // Overriding close records whether readToString closes the stream it was given.
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };

        assertEquals(text, StreamReader.readToString(in));
        assertTrue(closed.get());
        // An empty stream yields an empty string.
        assertEquals("", StreamReader.readToString(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void throttleTimerPassesOnceTheIntervalHasElapsed() {
        ThrottleTimer timer = new ThrottleTimer();
        // A key that was never marked passes right away.
        assertTrue(timer.isIntervalElapsed("unmarked"));

        // The clock is set by hand. The mark at 5000 plus the 3000 interval opens the gate at
        // 8000, so 7999 still fails and 8000 passes, which makes the bound inclusive.
        SystemClock.setCurrentTimeMillis(5000);
        timer.setInterval("show", 3000);
        timer.mark("show");
        assertFalse(timer.isIntervalElapsed("show"));

        SystemClock.setCurrentTimeMillis(7999);
        assertFalse(timer.isIntervalElapsed("show"));
        SystemClock.setCurrentTimeMillis(8000);
        assertTrue(timer.isIntervalElapsed("show"));
        // A key with no mark passes even while another key is held back.
        assertTrue(timer.isIntervalElapsed("other"));
    }

    @Test
    public void pendantDataFromProtocolAndThroughAParcel() {
        AdProtocol.PendantInfo info = new AdProtocol.PendantInfo();
        // Only action type and position are set, and BOTTOM_RIGHT_CORNER maps to pendant position
        // 0.
        info.actionType = AdProtocol.ActionType.DOWNLOAD;
        info.position = AdProtocol.PendantInfo.Position.BOTTOM_RIGHT_CORNER;
        PendantData pendant = new PendantData(new MaterialFileData("https://cdn.example/p.png"), info);
        assertEquals(AdProtocol.ActionType.DOWNLOAD.getNumber(), pendant.getActionType());
        assertEquals(0, pendant.getPendantPosition());

        // Writes the pendant, rewinds the parcel to 0 so that CREATOR reads from the start, and
        // recycles the parcel once the copy exists.
        Parcel parcel = Parcel.obtain();
        pendant.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PendantData copy = PendantData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("https://cdn.example/p.png", copy.getImgFile().getUrl());
        assertEquals(pendant.getActionType(), copy.getActionType());
        assertEquals(0, copy.getPendantPosition());
        // CREATOR returns null for a null parcel.
        assertNull(PendantData.CREATOR.createFromParcel(null));
    }

    @Test
    public void pendantPositionIsZeroOnlyForBottomRight() {
        AdProtocol.PendantInfo info = new AdProtocol.PendantInfo();
        // A default PendantInfo gives position 1 and action type 0, and a null image file is
        // accepted.
        assertEquals(1, new PendantData(null, info).getPendantPosition());
        assertEquals(0, new PendantData(null, info).getActionType());
        // Every Position value maps to 1 except BOTTOM_RIGHT_CORNER, which maps to 0.
        for (AdProtocol.PendantInfo.Position position : AdProtocol.PendantInfo.Position.values()) {
            info.position = position;
            int expected = position == AdProtocol.PendantInfo.Position.BOTTOM_RIGHT_CORNER ? 0 : 1;
            assertEquals(expected, new PendantData(null, info).getPendantPosition());
        }
    }
}
