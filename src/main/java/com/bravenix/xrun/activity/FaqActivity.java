/*
 * Shows the help page in a WebView under an action bar titled from setting_faq. It then reaches
 * through private fields of the WebView's runtime classes to switch on Skia hardware acceleration
 * and WebGL, and logs the values read back. Each lookup depends on exact private field and method
 * names in the platform's WebView implementation. If one is missing, the caught reflection
 * exception is printed, the remaining steps are skipped, and the page stays loaded.
 */
package com.bravenix.xrun.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.component.ActionBarController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FaqActivity extends BaseSLActivity implements View.OnClickListener{
	
	 WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_activity);
		ActionBarController.BarConfig config
			= ActionBarController.BarConfig.generate(getString(R.string.setting_faq),null);
		ActionBarController bar =
			new ActionBarController(getApplicationContext(),getSupportActionBar(),config);
		bar.setBackListener(mBackLsn);
		
		mWebView = (WebView)findViewById(R.id.webView_faq);
        mWebView.loadUrl("http://help.example/static/help.html");

        // The WebView is set to a software layer before the reflective settings are changed.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Reach the WebView's internal settings object via reflection to toggle Skia acceleration and WebGL
		try {
			// getDeclaredField searches only the runtime class itself, not its superclasses, so a
			// field declared higher up raises NoSuchFieldException.
			Field field = mWebView.getClass().getDeclaredField("mProvider");
			field.setAccessible(true);
			OtzLog.i(field.getType().toString(),field.getName());
			Object object = field.get(mWebView);
            OtzLog.i("object", object.getClass().toString());

			field = object.getClass().getDeclaredField("mWebViewCore");
			field.setAccessible(true);
            Object object1 = field.get(object);
            OtzLog.i("object2", object1.getClass().toString());

            field = object1.getClass().getDeclaredField("mSettings");
            field.setAccessible(true);
            Object object2 = field.get(object1);
            OtzLog.i("object3", object2.getClass().toString());



            // getDeclaredMethods likewise lists only the methods declared on that settings class
            // itself.
            Method[] fields = object2.getClass().getDeclaredMethods();

			for(Method f : fields){
                if(f.getName().equals("setHardwareAccelSkiaEnabled")){
                    boolean skia = true;
                    // Every method with this name is invoked with one boolean argument; an
                    // overload with another signature raises IllegalArgumentException, which is
                    // caught below.
                    f.invoke(object2, new Object[]{skia});
                }

                if(f.getName().equals("setWebGLEnabled")){
                    boolean yes = true;
                    f.invoke(object2, new Object[]{yes});
                }
            }

            // A second pass reads the two values back only for logging; nothing depends on them.
            for(Method f : fields){
                if(f.getName().equals("getHardwareAccelSkiaEnabled")){
                    OtzLog.i("ssss", f.invoke(object2,null).toString());
                }

                if(f.getName().equals("getWebGLEnabled")){
                    OtzLog.i("gl", f.invoke(object2,null).toString());
                }
            }


		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onClick(View v) {
		
	}
}
