/*
 * Tracks which sector ranges inside a fixed map range have been imaged and answers where the next
 * unimaged span lies, walking forward or backward. BlockProcessed clips each finished block to the
 * map range and inserts it into a sorted list, merging it with its neighbours, so the list holds
 * ordered ranges. FindForwardBlock and FindBackwardBlock scan that list for the gap next to a
 * given position, cap the result at the requested length and clip it to the map range again.
 * HighestImagedLbaInclusive needs at least one processed block first.
 */
package MeltaNix.Imaging;

import Common.Block;

import java.util.ArrayList;

class RemoteImagingMapMock {

    private final Block __MapRange;

    /**
     * Kept sorted by LBA; both gap searches rely on this order and on neighbours having been
     * merged by BlockProcessed.
     */
    private final ArrayList<Block> __CopiedRanges = new ArrayList<Block>();

    public RemoteImagingMapMock(Block mapRange) {
        if (mapRange == null) {
            throw new IllegalArgumentException("mapRange");
        }
        __MapRange = mapRange;
    }

    private Block CheckMapBoundaries(Block findedBlock) {
        return Block.Intersect(__MapRange, findedBlock);
    }

    /**
     * Returns the uncopied span starting at or after currentBlock.LBA, at most LBCount long,
     * ending before the next copied range. Example with copied [10..19] and [30..39]: start 12
     * with count 100 skips the first range, starts at max(12, 20) = 20 and takes min(30 - 20, 100)
     * = 10 sectors, giving 20..29.
     */
    public Block FindForwardBlock(Block currentBlock) {
        Block findedBlock = null;
        if (!__CopiedRanges.isEmpty()) {
            for (int i = 0; i < __CopiedRanges.size(); i++) {
                Block range = __CopiedRanges.get(i);
                if (range.LBA() <= currentBlock.LBA()) {
                    continue;
                } else {
                    long newLba;
                    if (i > 0) {
                        Block prevRange = __CopiedRanges.get(i - 1);
                        newLba = Math.max(currentBlock.LBA(), prevRange.NextAfterLastLBA());
                    } else {
                        newLba = currentBlock.LBA();
                    }
                    long newLbCount = Math.min(range.LBA() - newLba, currentBlock.LBCount());
                    findedBlock = new Block(newLba, newLbCount);
                    break;
                }
            }
            // No copied range starts after currentBlock.LBA, so the span begins at the end of the
            // last range, or at currentBlock.LBA if that is later, with the full requested count.
            if (findedBlock == null) {
                // попали после всех диапазонов
                Block lastRange = __CopiedRanges.get(__CopiedRanges.size() - 1);
                findedBlock = new Block(Math.max(lastRange.NextAfterLastLBA(), currentBlock.LBA()), currentBlock.LBCount());
            }
        } else {
            findedBlock = currentBlock;
        }
        return CheckMapBoundaries(findedBlock);
    }

    /**
     * Here intervalBlock.LBA is the last sector of the wanted span, which extends LBCount sectors
     * downward. With copied [10..19] and [30..39], LBA 35 and count 8: [30..39] ends at or after
     * 35 and is skipped; [10..19] ends before it, so the end is min(30 - 1, 35) = 29 and the start
     * max(20, 29 - 8 + 1) = 22, giving 22..29.
     */
    public Block FindBackwardBlock(Block intervalBlock) {
        Block currentBlock = FixOutOfRangeIfNeeded(intervalBlock);
        Block foundBlock = null;
        if (!__CopiedRanges.isEmpty()) {
            for (int i = __CopiedRanges.size() - 1; i >= 0; i--) {
                Block range = __CopiedRanges.get(i);
                if (range.LastLBA() >= currentBlock.LBA()) {
                    continue;
                } else {
                    long newLastLba;
                    if (i < __CopiedRanges.size() - 1) {
                        Block nextRange = __CopiedRanges.get(i + 1);
                        newLastLba = Math.min(nextRange.LBA() - 1, currentBlock.LBA());
                    } else {
                        newLastLba = currentBlock.LBA();
                    }
                    long newLba = Math.max(range.NextAfterLastLBA(), newLastLba - currentBlock.LBCount() + 1);
                    // At this point newLba and newLastLba must be within same enclosing range.

                    foundBlock = new Block(newLba, newLastLba - newLba + 1);
                    break;
                }
            }
            if (foundBlock == null) {
                // попали в самое начало
                Block firstRange = __CopiedRanges.get(0);
                long newLastLba = Math.min(currentBlock.LBA(), firstRange.LBA() - 1);
                // The span ends just below the first copied range or at the requested end,
                // whichever is lower, and keeps the full count; the final intersection with the
                // map range still applies.
                foundBlock = new Block(newLastLba - (currentBlock.LBCount() - 1), currentBlock.LBCount());
            }
        } else {
            foundBlock = new Block(currentBlock.LBA() - (currentBlock.LBCount() - 1), currentBlock.LBCount());
        }
        return CheckMapBoundaries(foundBlock);
    }

    /**
     * Pulls a start beyond the map's last LBA back onto it, for example last LBA 999 and requested
     * 1005 gives 999; the count is kept.
     */
    private Block FixOutOfRangeIfNeeded(Block intervalBlock) {
        Block result = intervalBlock;
        long outOfRangeInterval = intervalBlock.LBA() - __MapRange.LastLBA();
        if (outOfRangeInterval > 0) {
            result = new Block(intervalBlock.LBA() - outOfRangeInterval, intervalBlock.LBCount());
        }
        return result;
    }

    public void BlockProcessed(Block block) {
        Block blockToFill = Block.Intersect(__MapRange, block);
        if (blockToFill == null) {
            throw new IllegalArgumentException("block does not intersect MapRange");
        }
        // MergeBlockInCollection is given the insertion index so it can combine the new entry with
        // its neighbours; a result of -1 skips that step.
        int index = Block.InsertInSortedList(__CopiedRanges, blockToFill);
        if (index != -1) {
            Block.MergeBlockInCollection(__CopiedRanges, index);
        }
    }

    /**
     * Needs at least one processed block: on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    public long HighestImagedLbaInclusive() {
        return __CopiedRanges.get(__CopiedRanges.size() - 1).LastLBA();
    }
}
