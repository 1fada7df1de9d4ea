package ibc.mobile.sport;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Aplicación: guarda los ViewModels compartidos por las actividades, el servicio y los workers.
 */
public class ITripApplication extends Application implements ViewModelStoreOwner {

    private static Context appContext;

    private final ViewModelStore viewModelStore = new ViewModelStore();
    private ViewModelProvider.Factory viewModelFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // mapsforge: antes de cualquier MapView, bitmap o tema (escala de pantalla, assets de los temas)
        AndroidGraphicFactory.createInstance(this);
        // Los ViewModels de pois, rutas y tracks se construyen con un Context; los demás, sin argumentos o con la Application
        ViewModelProvider.Factory androidFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this);
        viewModelFactory = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                try {
                    return modelClass.getConstructor(Context.class).newInstance(ITripApplication.this);
                } catch (NoSuchMethodException e) {
                    return androidFactory.create(modelClass);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create " + modelClass, e);
                }
            }
        };
    }

    public static Context getAppContext() {
        return appContext;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        return viewModelFactory;
    }
}
