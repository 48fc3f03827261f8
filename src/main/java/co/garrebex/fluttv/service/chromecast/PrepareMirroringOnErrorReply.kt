package co.garrebex.fluttv.service.chromecast

import co.garrebex.fluttv.plugins.Community

// SKELETON: to be written
internal object PrepareMirroringOnErrorReply : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) { }
}
