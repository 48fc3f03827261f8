package co.garrebex.fluttv.service.firetv

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/** Closes the media's session, or presses HOME when there is none. */
internal class CloseMediaSubscribe(private val repository: FireTVRepository) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        repository.performCloseMedia()
        emitter.onNext(true)
        emitter.onComplete()
    }
}
