package androidx.databinding

/**
 * The component interface that the data-binding compiler generates; this app's layouts need no
 * binding adapters, so it is empty.
 */
interface DataBindingComponent
