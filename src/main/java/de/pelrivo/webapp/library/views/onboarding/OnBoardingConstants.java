/*
 * Declares an empty final class that holds no fields or methods.
 */
package de.pelrivo.webapp.library.views.onboarding;

public final class OnBoardingConstants {
}
