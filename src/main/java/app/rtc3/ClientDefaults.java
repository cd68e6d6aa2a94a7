/*
 * Builds one shared ClientOptions when the class initializes. Its factory is a CodecFactory
 * constructed with 14, and its start and end values are both -1. Every user of DEFAULT_OPTIONS
 * sees this same instance.
 */
package app.rtc3;

public abstract class ClientDefaults {
  public static final options.ClientOptions DEFAULT_OPTIONS;

  static {
    StartDefault startDefault = StartDefault.INSTANCE;
    EndDefault endDefault = EndDefault.INSTANCE;
    FactoryDefault factoryDefault = FactoryDefault.INSTANCE;
    unnamed.CodecFactory codecFactory = new unnamed.CodecFactory(14);
    StartDefault startDefaultAgain = StartDefault.INSTANCE;
    EndDefault endDefaultAgain = EndDefault.INSTANCE;
    FactoryDefault factoryDefaultAgain = FactoryDefault.INSTANCE;
    options.ClientOptions clientOptions = new options.ClientOptions();
    clientOptions.factory = codecFactory;
    clientOptions.startValue = -1L;
    clientOptions.endValue = -1L;
    DEFAULT_OPTIONS = clientOptions;
  }
}
