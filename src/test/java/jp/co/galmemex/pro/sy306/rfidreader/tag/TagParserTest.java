/*
 * Tests the EPC parsers and the duplicate-counting store on plain strings, with no Android or
 * database involved. SGTIN96Tag.parse and YoujiYamamotoTag.parse turn a hex EPC into fields and
 * return null on any input they reject. ParserUtil.modulus10wait3 supplies the JAN check digit.
 * TagStore keeps preset tags apart from newly added ones but counts both.
 */
package jp.co.galmemex.pro.sy306.rfidreader.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

public class TagParserTest {
    @Test
    public void sgtinSplitsPrefixAndItemReferenceByPartition() {
        SGTIN96Tag p5 = SGTIN96Tag.parse("30352BD3640C0E4000000001");
        assertEquals("4912345123459", p5.jan);
        assertEquals("0", p5.indicator);
        assertEquals(1, p5.serial);
        SGTIN96Tag p0 = SGTIN96Tag.parse("3021c97f729b494000000007");
        assertEquals("4912345678904", p0.jan);
        assertEquals("5", p0.indicator);
        assertEquals(7, p0.serial);
    }

    @Test
    public void sgtinSerialUsesAll38Bits() {
        assertEquals((1L << 38) - 1, SGTIN96Tag.parse("30352BD3640C0E7FFFFFFFFF").serial);
    }

    @Test
    public void sgtinRejectsBadHeaderPartitionLengthAndOversizedFields() {
        assertNull(SGTIN96Tag.parse("31352BD3640C0E4000000001"));
        assertNull(SGTIN96Tag.parse("303C00000000000000000000"));
        assertNull(SGTIN96Tag.parse("30352BD3640C0E40000000"));
        assertNull(SGTIN96Tag.parse("30352BD3640C0E400000000G"));
        assertNull(SGTIN96Tag.parse((String) null));
        // Partition 0: a 40-bit company prefix of all ones has 13 digits, one too many.
        assertNull(SGTIN96Tag.parse("3023FFFFFFFFFC0000000001"));
    }

    @Test
    public void checkDigitWeighsEveryOtherDigitFromTheRightByThree() {
        assertEquals("7", ParserUtil.modulus10wait3("000000000001"));
        assertEquals("9", ParserUtil.modulus10wait3("491234512345"));
        assertEquals("0", ParserUtil.modulus10wait3("000000000000"));
    }

    @Test
    public void youjiYamamotoReadsEachField() {
        YoujiYamamotoTag tag = YoujiYamamotoTag.parse("3020a2cc1234567800000001");
        assertEquals("3020A2CC1234567800000001", tag.epc);
        assertEquals("AB", tag.brandCode);
        assertEquals("C12", tag.itemCode);
        assertEquals("345", tag.materialCode);
        assertEquals("6", tag.colorCode);
        assertEquals("78", tag.sizeCode);
        assertEquals(1, tag.serial);
        TagStore<YoujiYamamotoTag> store = new TagStore<>(new HashSet<>(Collections.singleton(tag)));
        assertFalse(store.add(YoujiYamamotoTag.parse("3020A2CC1234567800000001")));
        YoujiYamamotoTag edge = YoujiYamamotoTag.parse("3022324012000000ABCFFFFF");
        assertEquals("Z9", edge.brandCode);
        assertEquals(0xFFFFF, edge.serial);
    }

    @Test
    public void youjiYamamotoRejectsOtherHeadersFiltersPartitionsAndOutOfRangeCodes() {
        assertNull(YoujiYamamotoTag.parse("3120A2CC1234567800000001"));
        assertNull(YoujiYamamotoTag.parse("3040A2CC1234567800000001"));
        assertNull(YoujiYamamotoTag.parse("30352BD3640C0E4000000001"));
        // Brand character 36 is past 'Z'.
        assertNull(YoujiYamamotoTag.parse("302242CC1234567800000001"));
        // Material digit 0xA is not a digit.
        assertNull(YoujiYamamotoTag.parse("3020A2CC12A4567800000001"));
        // 16 hex digits is too short for the format.
        assertNull(YoujiYamamotoTag.parse("3020A2CC12345678"));
    }

    @Test
    public void tagStoreCountsPresetTagsButAddsOnlyNewOnes() {
        TagStore<String> store = new TagStore<>(new HashSet<>(Collections.singleton("a")));
        assertEquals(1, store.getTagCount());
        assertFalse(store.add("a"));
        assertTrue(store.add("b"));
        assertFalse(store.add("b"));
        assertEquals(2, store.getTagCount());
        assertEquals(Collections.singleton("b"), store.getScannedTags());
    }
}
