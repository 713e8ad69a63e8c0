/*
 * Checks that adding a pair twice counts once, that joining a three-element cycle with itself
 * gives the two-step pairs, and that three steps bring every element back to itself.
 */
package oracle.dbtools.extension.project.commands.export;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class BinaryRelationTest {

	@Test
	void binaryRelationJoinsAndFindsElementsOnACycle() {
		BinaryRelation cycle = new BinaryRelation();
		cycle.add("a", "b");
		cycle.add("b", "c");
		cycle.add("c", "a");
		cycle.add("c", "a");
		assertThat(cycle.size()).isEqualTo(3);
		assertThat(cycle.reflectiveElements()).isEmpty();
		BinaryRelation twoSteps = BinaryRelation.join(cycle, cycle);
		assertThat(twoSteps.toString()).contains("a ---> c\n", "b ---> a\n", "c ---> b\n");
		assertThat(twoSteps.size()).isEqualTo(3);
		assertThat(BinaryRelation.join(twoSteps, cycle).reflectiveElements()).containsExactlyInAnyOrder("a", "b", "c");
	}
}
