package br.com.welnezo.garagemlucro;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Ponte nativa exposta ao site como window.GLApp (interface "GLApp").
 *
 * O arquivo recebido e gravado no cache privado do app, publicado via
 * FileProvider e aberto no seletor nativo para salvar ou enviar. A pasta de
 * exportacao e esvaziada a cada novo arquivo gerado.
 */
public class AppBridge {

    // Injetada em todo carregamento do site (uma vez por pagina).
    static final String INJECT_JS = "(function(){"
            + "if(window.__glApp||!window.GLApp)return;"
            + "window.__glApp=1;"
            // window.claude.use('downloads').save({filename,data}) le o Blob como
            // data URL e entrega o base64 a GLApp.saveFile.
            + "if(!window.claude){window.claude={use:async function(n){if(n!=='downloads')return null;return{save:function(o){return new Promise(function(res,rej){var r=new FileReader();r.onload=function(){try{var s=String(r.result);window.GLApp.saveFile(String(o.filename||'arquivo'),(o.data&&o.data.type)||'application/octet-stream',s.slice(s.indexOf(',')+1));res()}catch(e){rej(e)}};r.onerror=function(){rej(r.error)};r.readAsDataURL(o.data)})}}}}}"
            // window.__glBack() decide o que o "voltar" do celular faz: fecha um
            // modal, sai do detalhe, volta ao painel ou responde 'exit'.
            + "window.__glBack=function(){if(document.querySelector('.lightbox,.scrim')){window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}));return 'modal'}var v=document.querySelector('.det-topo button');if(v){v.click();return 'detalhe'}var h=location.hash.slice(1);if(document.querySelector('.nav')&&h&&h!=='painel'){try{history.replaceState(null,'','#painel')}catch(e){location.hash='painel'}window.dispatchEvent(new HashChangeEvent('hashchange'));return 'painel'}return 'exit'}"
            + "})();";

    private final Activity activity;

    public AppBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveFile(String filename, String mimeType, String base64Data) {
        try {
            // Characters not allowed in file names, path separators and control characters become
            // "_", so "a/b:c.csv" is saved as "a_b_c.csv". A name that is empty after trimming
            // falls back to "arquivo".
            String nome = filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            if (nome.isEmpty()) nome = "arquivo";

            File pasta = new File(activity.getCacheDir(), "exportados");
            if (!pasta.exists()) pasta.mkdirs();
            File[] velhos = pasta.listFiles();
            // Only the newest export is kept. Earlier files are deleted before writing, so a URI
            // handed out before stops resolving.
            if (velhos != null) for (File v : velhos) v.delete();

            File arquivo = new File(pasta, nome);
            try (FileOutputStream out = new FileOutputStream(arquivo)) {
                // The input is the part after the comma of a data URL. Malformed base64 throws
                // here and lands in the catch.
                out.write(Base64.decode(base64Data, Base64.DEFAULT));
            }

            // The authority must match the provider declared as package name plus ".fileprovider",
            // and its paths must cover this folder, or this call throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", arquivo);
            final String mime = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;

            // Methods marked @JavascriptInterface run off the UI thread, so the chooser is started
            // on it.
            activity.runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The ClipData and the read flag on both intents let the chosen target open the
                // content URI.
                send.setClipData(ClipData.newRawUri("", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, "Salvar ou enviar arquivo");
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(chooser);
            });
        } catch (Exception e) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Não foi possível gerar o arquivo", Toast.LENGTH_LONG).show());
            // After the toast, the failure is rethrown to the caller.
            throw new RuntimeException(e);
        }
    }
}
