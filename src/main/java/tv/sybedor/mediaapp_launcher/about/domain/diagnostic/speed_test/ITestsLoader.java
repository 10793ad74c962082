package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

/**
 * Supplies the speed-test parameters as one string, with the source left to each implementation.
 */
public interface ITestsLoader {

  String loadParameters();

}
