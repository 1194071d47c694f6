/*
 * Checks how the imaging map merges processed blocks into imaged ranges and finds the unimaged
 * gaps forward and backward from a start LBA. A block is written as (first LBA, count), and the
 * test traces a map of LBAs 0..999.
 */
package MeltaNix.Imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Common.Block;

import org.junit.jupiter.api.Test;

class RemoteImagingMapMockTest
{
	@Test
	void FindsTheGapsOfTheDocumentedExamples()
	{
		RemoteImagingMapMock map = new RemoteImagingMapMock(new Block(0, 1000));
		// touching blocks merge into [0..99]; a block inside a copied range changes nothing
		map.BlockProcessed(new Block(50, 50));
		map.BlockProcessed(new Block(0, 50));
		map.BlockProcessed(new Block(200, 100));
		map.BlockProcessed(new Block(210, 10));

		// Forward from 50 skips the imaged 50..99 and takes the gap 100..199, which is exactly 100
		// sectors long.
		assertEquals("Block(100, 100)", map.FindForwardBlock(new Block(50, 100)).toString());
		// Looking back 100 sectors from 180 would reach 81, but 0..99 is imaged, so only 100..180
		// (81 sectors) is left.
		assertEquals("Block(100, 81)", map.FindBackwardBlock(new Block(180, 100)).toString());
		// The window 251..350 is cut at the imaged 200..299, giving 300..350.
		assertEquals("Block(300, 51)", map.FindBackwardBlock(new Block(350, 100)).toString());
		// The window is cut at the map's last LBA, 999, leaving 10 sectors.
		assertEquals("Block(990, 10)", map.FindForwardBlock(new Block(990, 100)).toString());
		assertNull(map.FindForwardBlock(new Block(1000, 10)));

		// filling the gap joins both neighbours
		map.BlockProcessed(new Block(90, 120));
		assertEquals("Block(300, 10)", map.FindForwardBlock(new Block(0, 10)).toString());
		assertEquals(299, map.HighestImagedLbaInclusive());
	}
}
