package Common;

import java.util.List;

/**
 * A run of LBCount sectors from LBA.
 */
public class Block
{
	private final long __LBA;
	private final long __LBCount;

	public Block(long lba, long lbCount)
	{
		__LBA = lba;
		__LBCount = lbCount;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long LBCount()
	{
		return __LBCount;
	}

	public int LBCountAsInt()
	{
		return (int) __LBCount;
	}

	public long LastLBA()
	{
		return __LBA + __LBCount - 1;
	}

	public long NextAfterLastLBA()
	{
		return __LBA + __LBCount;
	}

	// the common part of two blocks, null when they do not overlap
	public static Block Intersect(Block a, Block b)
	{
		long first = Math.max(a.LBA(), b.LBA());
		long last = Math.min(a.LastLBA(), b.LastLBA());
		return first > last ? null : new Block(first, last - first + 1);
	}

	/**
	 * Inserts block into a list sorted by LBA and returns its index. Returns -1 and inserts nothing
	 * when the block before it already holds it.
	 */
	public static int InsertInSortedList(List<Block> list, Block block)
	{
		int index = 0;
		while (index < list.size() && list.get(index).LBA() <= block.LBA())
			index++;

		if (index > 0 && list.get(index - 1).LastLBA() >= block.LastLBA())
			return -1;

		list.add(index, block);
		return index;
	}

	// joins the block at index with the neighbours that touch or overlap it
	public static void MergeBlockInCollection(List<Block> list, int index)
	{
		Block merged = list.get(index);
		while (index + 1 < list.size() && list.get(index + 1).LBA() <= merged.NextAfterLastLBA())
			merged = Join(merged, list.remove(index + 1));

		if (index > 0 && list.get(index - 1).NextAfterLastLBA() >= merged.LBA())
			merged = Join(list.remove(--index), merged);

		list.set(index, merged);
	}

	private static Block Join(Block first, Block second)
	{
		long last = Math.max(first.LastLBA(), second.LastLBA());
		return new Block(first.LBA(), last - first.LBA() + 1);
	}

	@Override
	public String toString()
	{
		return "Block(" + __LBA + ", " + __LBCount + ")";
	}
}
