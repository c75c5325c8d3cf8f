package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Look up, add, move and delete users and groups in the directory tree, as the console's
 * operations do through CrudFacade.
 */
class DirectoryTreeTest {

	private GroupTree tree;
	private GaiDirectInterfaceWrapper lookup;

	private static GaiRecord record(String name, String uid, String parentUid) {
		GaiRecord r = new GaiRecord();
		r.putField("name", name);
		r.putField("uid", uid);
		r.putField("parentUid", parentUid);
		r.putField("fullname", name);
		r.putField("databaseId", "-1");
		return r;
	}

	@BeforeEach
	void builtInGroups() {
		tree = new GroupTree();
		GaiStore.addToTree(tree, record("Enterprise", "1", "0"));
		GaiStore.addToTree(tree, record("Ungrouped IDs", "2", "1"));
		GaiStore.addToTree(tree, record("VIP", "3", "1"));
		lookup = new GaiDirectInterfaceWrapper(() -> tree);
	}

	private GaiOperationResult add(String name, String uid, String parentUid) {
		return CrudFacade.addItem(tree, record(name, uid, parentUid), new CrudFacade.OperationProgress());
	}

	@Test
	void addMoveAndDeleteUsersAndGroups() {
		assertTrue(add("Sales", "10", "1").isSuccess());
		assertTrue(add("Support", "11", "1").isSuccess());
		assertTrue(add("alice", "0", "10").isSuccess());
		assertTrue(add("bob", "0", "10").isSuccess());

		assertEquals(10L, lookup.getParentUidOfName("alice"));
		assertEquals("Sales", lookup.getNameByUid(10L));
		assertEquals(2, tree.getSingleLayerUsers(10L).size());

		GaiOperationResult moved = CrudFacade.moveItems(tree, Collections.emptyList(), List.of("alice"),
				tree.findByUid(11L), new CrudFacade.OperationProgress());
		assertTrue(moved.isSuccess());
		assertEquals(11L, lookup.getParentUidOfName("alice"));
		assertEquals(1, tree.getSingleLayerUsers(10L).size());

		// The console's move: the destination's parent fields applied as an update.
		GaiOperationResult updated = CrudFacade.updateItems(tree, Collections.emptyList(), List.of("bob"),
				tree.getMoveDestination(11L), new CrudFacade.OperationProgress());
		assertTrue(updated.isSuccess());
		assertEquals(11L, lookup.getParentUidOfName("bob"));
		CrudFacade.updateItems(tree, Collections.emptyList(), List.of("bob"), tree.getMoveDestination(10L),
				new CrudFacade.OperationProgress());

		// A group moves with its ids.
		CrudFacade.moveItems(tree, List.of(10L), Collections.emptyList(), tree.findByUid(11L),
				new CrudFacade.OperationProgress());
		assertEquals(11L, tree.findByUid(10L).getParentUid());
		assertEquals(10L, lookup.getParentUidOfName("bob"));

		GaiOperationResult deleted = CrudFacade.deleteGroupsAndIds(tree, List.of(11L), Collections.emptyList(),
				new CrudFacade.OperationProgress());
		assertTrue(deleted.isSuccess());
		assertNull(tree.findByUid(11L));
		assertNull(tree.findByUid(10L));
		assertNull(tree.findNode("alice"));
		assertNull(tree.findNode("bob"));
	}

	@Test
	void anIdIsNotMovedBesideAGroupOfItsName() {
		assertTrue(add("Sales", "10", "1").isSuccess());
		assertTrue(add("Support", "11", "1").isSuccess());
		assertTrue(add("Dana", "12", "11").isSuccess());
		assertTrue(add("dana", "0", "10").isSuccess());

		GaiOperationResult moved = CrudFacade.moveItems(tree, Collections.emptyList(), List.of("dana"),
				tree.findByUid(11L), new CrudFacade.OperationProgress());
		assertTrue(moved.getFailures().containsKey("gai_006"));
		assertEquals(10L, lookup.getParentUidOfName("dana"));
	}

	@Test
	void renamesAGroupInACopiedTree() {
		assertTrue(add("Sales", "10", "1").isSuccess());
		GroupTree copy = tree.copy();
		assertTrue(CrudFacade.updateItems(copy, List.of(10L), Collections.emptyList(), Map.of("name", "Marketing"),
				new CrudFacade.OperationProgress()).isSuccess());
		assertEquals(10L, copy.getUidFromName("Marketing"));
	}

	@Test
	void refusesAnUnknownParentAndProtectedGroups() {
		GaiOperationResult orphan = add("carol", "0", "99");
		assertFalse(orphan.isSuccess());
		assertTrue(orphan.getFailures().containsKey("gai_000"));
		assertNull(tree.findNode("carol"));

		GaiOperationResult root = CrudFacade.deleteGroupsAndIds(tree, List.of(1L), Collections.emptyList(),
				new CrudFacade.OperationProgress());
		assertFalse(root.isSuccess());
		assertEquals("Enterprise", lookup.getNameByUid(1L));
	}
}
