/* Part of the hub stand-in (stands in for the hub's document downloads): serves the PDF documents
   of an event's "assets" table (asset_type "pdf"), one PDF page holding the document's name and
   caption as the event's editors stored them. */
package hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class DocumentArea extends Area {

    DocumentArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/documents/([^/]+)/([^/]+)\\.pdf", this::document);
    }

    /** GET /documents/{event}/{asset oid}.pdf: the document as application/pdf; 404 for an unknown one. */
    private void document(Request request, Matcher path) throws IOException {
        Map<String, Object> doc = eventOr404(request, path.group(1));
        if (doc == null) return;
        for (Map<String, Object> asset : SyncArea.rows(store, doc, "assets")) {
            if (path.group(2).equals(asset.get("oid")) && "pdf".equals(asset.get("asset_type"))) {
                request.bytes(200, "application/pdf", pdf(Json.str(asset.get("name")), Json.str(asset.get("caption"))));
                return;
            }
        }
        request.error(404, "not_found", "No document " + path.group(2));
    }

    /** A one-page PDF with the given lines of text. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 720 Td 22 TL");
        for (String line : lines) {
            if (line != null) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
            }
        }
        text.append(" ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
