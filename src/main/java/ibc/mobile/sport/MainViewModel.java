package ibc.mobile.sport;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel de la pantalla de inicio.
 */
public class MainViewModel extends ViewModel {
}
