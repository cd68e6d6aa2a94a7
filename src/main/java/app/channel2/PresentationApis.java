/*
 * Exposes the shared PresentationHostApi instance as an interface constant, which is implicitly
 * public static final.
 */
package app.channel2;

public interface PresentationApis {

    PresentationHostApi presentationApi = PresentationHostApi.instance;

}
