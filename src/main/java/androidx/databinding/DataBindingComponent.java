package androidx.databinding;

/**
 * The data binding compiler generates this interface into each app, with one getter per class
 * that declares instance binding adapters. This app has none, so it is empty.
 */
public interface DataBindingComponent {
}
