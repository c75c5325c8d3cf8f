/*
 * Describes a move from a current task to a target task: the current one is undone and the target
 * one is carried out. Builder gives each task the same AccountStore, IdRegistry and CategoryStore,
 * so all tasks from one builder work on the same stores. A single task adds one login and queues a
 * GroupAccessList for it under the root group. A batch task queues one such entry per id and links
 * startId to endId in the registry. Both tasks must be set before hasChanges, isSingleTask or
 * runTransition are called, since each of them dereferences them.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

public class TaskPair
{
    private Task current;
    private Task target;

    /** Task Interface. */

    public interface Task
    {
        void execute();

        void rollback();

        boolean isSingle();

        /**
         * Redeclared so each task defines its own equality, which hasChanges relies on to decide
         * whether a transition is needed.
         */
        @Override
        boolean equals(Object o);
    }

    /** SingleTask Class. */

    private static class SingleTask implements Task
    {
        private final LoginAccount device;
        private final AccountStore store;
        private final CategoryStore queue;

        public SingleTask(final AccountStore store, final LoginAccount device, final CategoryStore queue)
        {
            this.device = device;
            this.store = store;
            this.queue = queue;
        }

        @Override
        public void execute()
        {
            // The added login's id becomes the entry's login id, and intValue truncates
            // any value outside the int range.
            Long count = this.store.addLogin(this.device, AccountStore.PASSWORD_GENERATOR);
            GroupAccessList groups = new GroupAccessList();
            groups.setLoginId(count.intValue());
            groups.addGroupId(Long.valueOf(GroupTree.getRootUid()));
            groups.setAllGroupsAllowed(true);
            this.queue.add(groups);
        }

        @Override
        public void rollback()
        {
            // Walks every entry in the queue, not just the one this task added. Each entry is
            // removed along with the account looked up by its login id.
            for (GroupAccessList g : this.queue.getAll())
            {
                LoginAccount scd = this.store.getById(g.getLoginId());
                this.queue.remove(g);
                this.store.remove(scd);
            }
        }

        @Override
        public boolean equals(Object o)
        {
            // Any two SingleTasks compare equal whatever their device, so a pair made of two
            // single tasks always reports no changes.
            if (o instanceof SingleTask)
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return 67 * 7 + Objects.hashCode(this.device);
        }

        @Override
        public boolean isSingle()
        {
            return true;
        }
    }

    /** BatchTask Class. */

    private static class BatchTask implements Task
    {
        private final int startId;
        private final int endId;
        private final List<Integer> ids;
        private final IdRegistry controller;
        private final CategoryStore queue;

        public BatchTask(final IdRegistry controller, final int startId, final int _endId,
            final CategoryStore queue, final List<Integer> controlids)
        {
            this.startId = startId;
            this.endId = _endId;
            this.controller = controller;
            this.ids = controlids;
            this.queue = queue;
        }

        @Override
        public void execute()
        {
            // Every entry is queued before linkCompany(startId, endId) runs, so if an add throws, the id
            // mapping is not recorded.
            this.ids.stream().forEach(i ->
            {
                GroupAccessList cd = new GroupAccessList();
                cd.setLoginId(i.intValue());
                cd.addGroupId(Long.valueOf(GroupTree.getRootUid()));
                cd.setAllGroupsAllowed(true);
                this.queue.add(cd);
            });
            this.controller.linkCompany(this.startId, this.endId);
        }

        @Override
        public void rollback()
        {
            this.ids.stream().forEach(i ->
            {
                // Looks each id up with the second argument false, and skips ids that have no
                // queued entry.
                GroupAccessList cd = this.queue.get(i.intValue(), false);
                if (cd != null)
                {
                    this.queue.remove(cd);
                }
            });
            // Only endId is passed here, as the counterpart to linkCompany(startId, endId) in
            // execute.
            this.controller.unlinkCompany(this.endId);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof BatchTask)
            {
                // Equality uses startId only: a current batch 5..9 and a target batch 5..12
                // compare equal, so hasChanges returns false even though endId and ids differ.
                return ((BatchTask)o).startId == this.startId;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return 29 * 5 + this.startId;
        }

        @Override
        public boolean isSingle()
        {
            return false;
        }
    }

    /** Builder Class. */

    public static class Builder
    {
        /**
         * One pair per builder. build returns this same instance each time, so with* calls made
         * after build change the pair already returned.
         */
        private final TaskPair pair = new TaskPair();
        private final IdRegistry controller;
        private final AccountStore store;
        private final CategoryStore queue;

        public Builder(final AccountStore store, final IdRegistry controller, 
            final CategoryStore queue)
        {
            this.store = store;
            this.controller = controller;
            this.queue = queue;
        }

        /**
         * Calling this again replaces the earlier current task, and each with* method likewise
         * overwrites its field.
         */
        public Builder withExecute(final LoginAccount device)
        {
            this.pair.current = new SingleTask(this.store, device, this.queue);
            return this;
        }

        public Builder withExecuteBatch(final int startId, final int _endId, final List<Integer> ids)
        {
            this.pair.current = new BatchTask(this.controller, startId, _endId, this.queue, ids);
            return this;
        }

        public Builder withRollback(final LoginAccount device)
        {
            this.pair.target = new SingleTask(this.store, device, this.queue);
            return this;
        }

        public Builder withRollbackBatch(final int startId, final int _endId, final List<Integer> ids)
        {
            this.pair.target = new BatchTask(this.controller, startId, _endId, this.queue, ids);
            return this;
        }

        public TaskPair build()
        {
            return this.pair;
        }
    }

    /**
     * Private, so pairs are only made through Builder.
     */
    private TaskPair()
    {
        /* Empty. */
    }

    public boolean hasChanges()
    {
        // Compares through the current task's equals. Two SingleTasks give false, two BatchTasks
        // give false only when their startIds match, and a SingleTask against a BatchTask gives
        // true.
        return !this.current.equals(this.target);
    }

    public boolean isSingleTask()
    {
        // Reads only the target task; the current task may be of the other kind.
        return this.target.isSingle();
    }

    public void runTransition()
    {
        // Rollback runs before execute. With two SingleTasks, the current rollback first clears
        // every queued entry and its account, and then the target's login is added to the emptied
        // queue.
        this.current.rollback();
        this.target.execute();
    }
}
