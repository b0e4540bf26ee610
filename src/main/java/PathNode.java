/**
 * A pathnode contains a reference to its parent, the coordinates where this node is located and its costs.
 */
public final class PathNode {
    /**
	 * X tile position of this node
	 */
	protected int x;
    /**
	 * Y tile position of this node
	 */
	protected int y = 0;
	/**
	 * Reference to the parent node of this node
	 */
    protected PathNode parent = null;
	/**
	 * Path cost plus the horizontal and vertical distance to the goal
	 */
    protected int totalCost = 0;
	/**
	 * Movement cost from the path start node to this node
	 */
	protected int pathCost = 0;

	/**
	 * Creates a pathnode instance
	 * @param parent the parent node of this node
	 * @param px X position of this node
	 * @param py Y position of this node
	 * @param path cost of the node
	 * @param goalX X position of the target or goal node 
	 * @param goalY Y position of the target or goal node 
	 */
	public PathNode(PathNode parent, int px, int py, int path, int goalX, int goalY) {
		this.parent = parent;

		this.x = px;
		this.y = py;

		this.pathCost = path;
		// Total cost is the path cost plus the Manhattan distance to the goal. A node at (3, 4)
		// with path cost 5 and goal (6, 1) gets 5 + 3 + 3 = 11.
		this.totalCost = this.pathCost + ((px > goalX) ? px - goalX : goalX - px) + ((py > goalY) ? py - goalY : goalY - py);
	}

	/**
	 * Returns if this node is at the specified tile position
	 * @param px X position
	 * @param py Y position
	 * @return true if the node is at the position
	 */
    public final boolean isAt(int px, int py) {
		// Compares tile coordinates only, so nodes reached by different paths still match.
		if(this.x == px && this.y == py) {
			return true;
		}
		return false;
	}
}
