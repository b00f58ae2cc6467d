package org.zenvevex.neshan.tools.database;

import android.content.Context;

import retrofit2.Response;
import retrofit2.Retrofit;

import org.zenvevex.neshan.api.MapDataApi;
import org.zenvevex.neshan.api.WhereApi;

import java.sql.Connection;

public class ServiceFactory {

    private static Retrofit neshanRetrofit;
    private static Retrofit cachedRetrofit;
    private static Retrofit whereisRetrofit;

    /**
     * The name and version only take effect on the first call that creates the NeshanDatabase
     * singleton.
     */
    public static Connection getConnection(Context context){
        return NeshanDatabase.getInstance(context, "karaj",9).getConnection();
    }

    /**
     * Closes each result set, statement or connection that is not null, in the order given. A
     * failure to close one is printed and the rest are still closed.
     */
    public static void closeQuietly(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null)
                continue;
            try {
                resource.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static MapDataApi getNeshanService() {
        // Built on first use and reused afterwards.
        if(neshanRetrofit==null){
            neshanRetrofit = new Retrofit.Builder()
                    .baseUrl("http://map.city.example/neshan/")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return neshanRetrofit.create(MapDataApi.class);
    }

    public static WhereApi getWhereisService() {
        if(whereisRetrofit==null){
            whereisRetrofit= new Retrofit.Builder()
                    .baseUrl("http://whereis.mapvendor.example/")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return whereisRetrofit.create(WhereApi.class);
    }

    /**
     * Null is false. Otherwise code() must be in 200..299: 200 and 299 pass, 199 and 300 fail.
     */
    public static boolean isSuccessful(Response<?> response){
        return response!=null && response.code()>=200 && response.code()<300;
    }

}
