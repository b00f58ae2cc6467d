package org.zenvevex.neshan.tools.database;

import android.content.Context;

import d.l;
import d.m;

import org.zenvevex.neshan.api.MapDataApi;
import org.zenvevex.neshan.api.WhereApi;

import java.sql.Connection;

public class ServiceFactory {

    private static m neshanRetrofit;
    private static m cachedRetrofit;
    private static m whereisRetrofit;

    /**
     * The name and version only take effect on the first call that creates the NeshanDatabase
     * singleton.
     */
    public static Connection getConnection(Context context){
        return NeshanDatabase.getInstance(context, "karaj",9).getConnection();
    }

    public static MapDataApi getNeshanService() {
        // Built on first use and reused afterwards.
        if(neshanRetrofit==null){
            neshanRetrofit = new m.a_2()
                    .a("http://map.city.example/neshan/")
                    .a(d.a.a.a_2.a())
                    .a();
        }
        return neshanRetrofit.a(MapDataApi.class);
    }

    public static WhereApi getWhereisService() {
        if(whereisRetrofit==null){
            whereisRetrofit= new m.a_2()
                    .a("http://whereis.mapvendor.example/")
                    .a(d.a.a.a_2.a())
                    .a();
        }
        return whereisRetrofit.a(WhereApi.class);
    }

    /**
     * Null is false. Otherwise a() must be in 200..299: 200 and 299 pass, 199 and 300 fail.
     */
    public static boolean isSuccessful(l<?> response){
        return response!=null && response.a()>=200 && response.a()<300;
    }

}
