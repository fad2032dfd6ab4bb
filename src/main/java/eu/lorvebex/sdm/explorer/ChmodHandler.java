package eu.lorvebex.sdm.explorer;

import eu.lorvebex.sdm.tools.OperationResult;

/**
 * Counts chmod batches as PasteHandler counts paste batches.
 */
final class ChmodHandler extends PasteHandler {
	ChmodHandler(ExplorerWorker worker, OperationResult result) {
		super(worker, result);
	}
}
