/*
 * Builds tree nodes and writes and reads them through Data streams. Each node has its own fields
 * and a child array forming a tree. Its next link chains top-level nodes into two singly linked
 * lists. Static counters shared by all nodes track each list's length; createLinked and the two
 * transfer methods keep them in step, and writeLists uses them to know how many nodes to write.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TreeNode {

	byte typeId = -1;
	byte subType = -1;
	byte depth = 0;
	public int id = 0;
	int x;
	int y;
	int[] values = new int[0];

	TreeNode[] children = new TreeNode[0];
	private TreeNode next = null;

	boolean visible;

	private TreeNode() {
	}

	private static int firstCount = 0;
	private static int secondCount = 0;

	public static void resetCounts() {
		firstCount = secondCount = 0;
	}

	public static TreeNode addChild(TreeNode dst) {
		TreeNode child = new TreeNode();
		if (dst != null) {
			int oldLength = dst.children.length;
			// Children grow by one copied array per call, and with a null dst the new node is
			// returned unattached.
			TreeNode[] cs = new TreeNode[oldLength + 1];
			for (int x = 0; x < oldLength; x++)
				cs[x] = dst.children[x];
			cs[oldLength] = child;
			dst.children = cs;
		}
		return child;
	}

	public static TreeNode createLinked(TreeNode next) {
		TreeNode n = new TreeNode();
		n.next = next;
		firstCount++;
		// A new linked node is counted in the first list, and the second count is reset to zero.
		secondCount = 0;
		return n;
	}

	/**
	 * Moves this node's count from the first list to the second, relinks it to next and returns
	 * its old successor.
	 */
	public final TreeNode transferToSecond(TreeNode next) {
		firstCount--;
		secondCount++;
		TreeNode old = this.next;
		this.next = next;
		return old;
	}

	public final TreeNode transferToFirst(TreeNode next) {
		secondCount--;
		firstCount++;
		TreeNode old = this.next;
		this.next = next;
		return old;
	}

	public static void writeLists(DataOutputStream os, TreeNode first, TreeNode second) throws IOException {
		try {
			os.writeInt(firstCount);
			int firstCountDown = firstCount;
			// Each list is written as its count and then its nodes along the next links, stopping
			// early at a null link.
			while (firstCountDown-- > 0 && first != null) {
				first.writeNode(os);
				first = first.next;
			}

			os.writeInt(secondCount);
			int secondCountDown = secondCount;
			while (secondCountDown-- > 0 && second != null) {
				second.writeNode(os);
				second = second.next;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public static TreeNode[] readLists(DataInputStream is) throws IOException {
		TreeNode[] lists = new TreeNode[2];
		try {
			TreeNode node = null;

			int count = firstCount = is.readInt();
			int countDown = count;
			// One is subtracted because the head node is read before the loop; a count of 0 leaves
			// that list null and skips the loop.
			countDown--;

			if (count > 0) {
				lists[0] = node = new TreeNode();
				lists[0].readNode(is);
			}
			try {
				while (countDown-- > 0) {
					TreeNode next = new TreeNode();
					next.readNode(is);
					node.next = next;
					node = next;
				}
			} catch (Exception ex) {
				System.err.println("1");
				ex.printStackTrace();
				throw ex;
			}

			count = secondCount = is.readInt();
			countDown = count;
			countDown--;

			if (count > 0) {
				lists[1] = node = new TreeNode();
				lists[1].readNode(is);
			}
			try {
				while (countDown-- > 0) {
					TreeNode next = new TreeNode();
					next.readNode(is);
					node.next = next;
					node = next;
				}
			} catch (Exception ex) {
				System.err.println("2");
				ex.printStackTrace();
				throw ex;
			}

		} catch (Exception ex) {
			System.err.println("3");
			ex.printStackTrace();
			// A failed read zeroes both counters before the exception is rethrown.
			resetCounts();
			throw ex;
		}
		return lists;
	}

	/**
	 * Writes int id, then bytes typeId, subType and depth, then ints x and y, then a boolean, then
	 * the values with a count, then a child count followed by each child depth first.
	 */
	private void writeNode(DataOutputStream os) throws IOException {
		os.writeInt(id);
		os.writeByte(typeId);
		os.writeByte(subType);
		os.writeByte(depth);
		os.writeInt(x);
		os.writeInt(y);
		os.writeBoolean(visible);
		os.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			os.writeInt(values[i]);

		os.writeInt(children.length);
		for (int i = 0; i < children.length; i++)
			children[i].writeNode(os);
	}

	private void readNode(DataInputStream is) throws IOException {
		id = is.readInt();
		typeId = is.readByte();
		subType = is.readByte();
		depth = is.readByte();
		x = is.readInt();
		y = is.readInt();
		visible = is.readBoolean();
		values = new int[is.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = is.readInt();

		int count = is.readInt();
		children = new TreeNode[count];
		for (int i = 0; i < count; i++) {
			children[i] = new TreeNode();
			children[i].readNode(is);
		}
	}
}
