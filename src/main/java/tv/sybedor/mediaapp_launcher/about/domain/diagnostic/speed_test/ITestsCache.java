package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.List;

/**
 * Takes test parameters as a single string and returns them as TestParameters lists, either all of
 * them or those in one group, or as TestGroup entries.
 */
public interface ITestsCache {

  void put(String parameters);

  List<TestParameters> getAllTests();

  List<TestParameters> getTestsByGroup(String group);

  List<TestGroup> getAllGroups();
}
