/*
 * Stand-in for the Bematech printer's native library mp2032 (a device), loaded by
 * sistema.BematechNFiscal through JNA. Every function answers success (1); FormataTX appends the
 * text it gets to the file mp2032.txt in the working directory, where a run or test reads it.
 */
#include <stdio.h>

int ConfiguraModeloImpressora(int iModelo) { return 1; }

int IniciaPorta(const char *porta) { return 1; }

int FormataTX(const char *cTexto, int iTipoLetra, int iItalico, int iSublinhado, int iExpandido, int iEnfatizado)
{
    FILE *saida = fopen("mp2032.txt", "a");
    if (saida == NULL) {
        return 0;
    }
    fputs(cTexto, saida);
    fclose(saida);
    return 1;
}

int FechaPorta(void) { return 1; }

int ImprimeBitmap(const char *nomeArquivo, int tipoMidia) { return 1; }
