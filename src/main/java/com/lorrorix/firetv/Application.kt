/*
 * Initializes the youtubedl library when the app process starts, then asks it to update, with each
 * step running on an IO thread through RxJava. Initialization runs first, and its success callback
 * on the main thread starts the update. Both subscriptions are kept in one shared
 * CompositeDisposable. Either outcome of the update disposes that container.
 */
package com.lorrorix.firetv

import android.util.Log

import com.yausername.youtubedl_android.YoutubeDL

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class Application : android.app.Application() {

    /**
     * Holds the init and update subscriptions. Once disposed, it immediately disposes anything
     * added to it later, so it serves one init/update run.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate() {
        super.onCreate()
        initLibraries()
    }

    private fun initLibraries() {

        val initYoutubeDL =
            Observable
            .fromCallable {
                YoutubeDL
                    .getInstance()
                    .init(
                        applicationContext
                    )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

            {
                // Chaining the update here means it starts only after init succeeds; a failed init
                // logs and never updates.
                updateYoutubeDL()
            },

            {
                Log.e("initYoutubeDL error STATUS", it.message.toString())
            }
        )

        compositeDisposable.add(initYoutubeDL)
    }

    private fun updateYoutubeDL() {

        val updateYoutubeDL =
            Observable
                .fromCallable {
                    YoutubeDL
                        .getInstance()
                        .updateYoutubeDL(
                            applicationContext
                        )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                    {
                        Log.e("updateYoutubeDL STATUS", it.toString())
                        // Disposing here drops both subscriptions once the update has ended,
                        // whether it succeeded or failed.
                        compositeDisposable.dispose()
                    },

                    {
                        Log.e("updateYoutubeDL erro STATUS", it.message.toString())
                        compositeDisposable.dispose()
                    }
                )

        // This add comes after subscribe has returned. The callbacks are posted to the main
        // thread, which is still running this method, so they cannot dispose the container before
        // this add.
        compositeDisposable.add(updateYoutubeDL)
    }
}
