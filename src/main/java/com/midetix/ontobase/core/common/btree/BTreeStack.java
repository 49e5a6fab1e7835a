/*
 * Fixed-capacity stack of B+ tree nodes: top indexes the last pushed node and is -1 when empty,
 * and push, pop, peek and getCount all work from that index.
 */
package com.midetix.ontobase.core.common.btree;

/**
 * 该类用于实现B+树操作时的父节点栈。
 */
public class BTreeStack {
	/**
	 * 节点存储数组
	 */
	private BTreeNode[] stack;
	/**
	 * 栈顶位置
	 */
	private int top;

	public BTreeStack(int maxDepth) {
		stack = new BTreeNode[maxDepth];
		top = -1;
	}

	/**
	 * 向栈中添加节点
	 */
	public void push(BTreeNode node) {
		// Pushing onto a full stack is silently ignored, so maxDepth must cover the deepest path.
		if (top == stack.length - 1)// 栈已经满了
			return;

		top++;
		stack[top] = node;
	}

	/**
	 * 从栈中删除节点，并返回删除的节点对象。
	 */
	public BTreeNode pop() {
		BTreeNode current = peek(0);
		if (current != null) {
			stack[top] = null;
			top--;
		}

		return current;
	}

	/**
	 * 获取栈顶之下指定深度的节点。
	 * 
	 * @param i
	 *            从栈顶开始计算的深度（0为栈顶节点）。
	 */
	public BTreeNode peek(int i) {
		if (top < 0)
			return null;

		// i must lie within 0..getCount() - 1; an empty stack returns null for any i.
		return stack[top - i];
	}

	/**
	 * 清空栈空间。
	 */
	public void clear(int maxStackDepth) {
		if (maxStackDepth != stack.length)
			stack = new BTreeNode[maxStackDepth];

		top = -1;
	}

	/**
	 * 获取栈中的节点数目。
	 */
	public int getCount() {
		return top + 1;
	}

	/**
	 * 在原来栈存储的数据上创建一个新的栈。
	 */
	@Override
	public BTreeStack clone() {
		BTreeStack s = new BTreeStack(stack.length);
		// Only the references are copied, so both stacks share the same node objects.
		System.arraycopy(stack, 0, s.stack, 0, stack.length);
		s.top = top;
		return s;
	}
}
