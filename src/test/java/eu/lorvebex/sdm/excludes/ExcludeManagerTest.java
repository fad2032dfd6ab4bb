/*
 * Checks on one ExcludeManager that adding a path twice keeps a single entry in first-added order,
 * and that removing an unknown path or a default changes neither list while removing /a/ drops
 * only that entry.
 */
package eu.lorvebex.sdm.excludes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.lorvebex.sdm.SdmContext;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcludeManagerTest {
	@Test
	public void addKeepsOneEntryPerPathAndRemoveDropsOnlyThatPathNeverADefault() {
		ExcludeManager manager = new ExcludeManager(SdmContext.getInstance(RuntimeEnvironment.getApplication()));
		List<Exclude> defaults = manager.getDefaults();
		manager.addExclude(new Exclude("/a/"));
		manager.addExclude(new Exclude("/b/"));
		manager.addExclude(new Exclude("/a/"));
		// assertEquals compares the lists with equals, so separately built Exclude objects with
		// the same path must count as equal.
		assertEquals(Arrays.asList(new Exclude("/a/"), new Exclude("/b/")), manager.getExcludes());
		manager.removeExclude(new Exclude("/c/"));
		manager.removeExclude(defaults.get(0));
		manager.removeExclude(new Exclude("/a/"));
		assertEquals(Arrays.asList(new Exclude("/b/")), manager.getExcludes());
		assertEquals(defaults, manager.getDefaults());
	}
}
