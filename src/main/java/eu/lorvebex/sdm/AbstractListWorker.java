package eu.lorvebex.sdm;

import java.util.ArrayList;
import java.util.List;

import eu.lorvebex.sdm.scheduler.ActionTask;
import eu.lorvebex.sdm.scheduler.Schedulable;
import eu.lorvebex.sdm.tools.Logger;

public abstract class AbstractListWorker extends Worker implements Schedulable {
    public final List items = new ArrayList<>();
    public long lastBuildTime = 0;

    public AbstractListWorker(SdmContext context) {
        super(context);
    }

    /**
     * Fills {@link #items}; called by {@link #rebuild()}.
     */
    protected abstract void buildItems();

    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final List getItems() {
        // Returns a copy, so callers can read the list without changing items.
        return new ArrayList(this.items);
    }

    public final void clear() {
        this.items.clear();
    }

    public final void rebuild() {
        // Returns without building or updating lastBuildTime when tryStart reports false.
        if (!tryStart()) return;
        build();
    }

    /**
     * A task from a start intent: the service has started this worker already, so the list is
     * built as its job.
     */
    @Override
    public final void submit(ActionTask task) {
        build();
    }

    private void build() {
        long start = System.currentTimeMillis();
        setState(1);
        buildItems();
        // lastBuildTime holds the wall-clock end of the last build; a start of 1000 and an end of
        // 1250 logs 250 ms.
        lastBuildTime = System.currentTimeMillis();
        long delta = lastBuildTime - start;
        Logger.debug("AbstractListWorker", "Buildtime:" + delta);
        finishWork();
    }
}
