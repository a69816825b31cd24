/*
 * Checks that the default RandomSource gives varied output (more than 15 distinct values in 20
 * draws) and that the implementation in use is ThreadLocalRandomSource.
 */
package random;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomSourceTest {

    @Test
    public void defaultSourceGivesNumbers() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            seen.add(RandomSource.DEFAULT.nextInt());
        }
        assertTrue(seen.size() > 15);
        assertTrue(RandomSource.getImplementation() instanceof ThreadLocalRandomSource);
    }
}
