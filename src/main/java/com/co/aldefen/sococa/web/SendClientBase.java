package com.co.aldefen.sococa.web;

/**
 * データ送信時クライアント基本クラス
 */
public class SendClientBase{

}
